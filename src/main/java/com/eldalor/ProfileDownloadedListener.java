package com.eldalor;

import java.util.EventObject;

/******************************************************************************************
 ** 
 ** Listener para notificar quando o download de um perfil está completo
 **
 */

public interface ProfileDownloadedListener
{
	/**
	 * Called on the main thread from the download task's progress step.
	 */
	public void profileDownloaded(EventObject e);
}
