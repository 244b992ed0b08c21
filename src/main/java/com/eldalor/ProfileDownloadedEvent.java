package com.eldalor;

import java.util.EventObject;

/******************************************************************************************
 ** 
 ** Evento quando um perfil termina o download com sucesso
 **
 */
public class ProfileDownloadedEvent extends EventObject
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The source is the profile that finished downloading.
	 */
	public ProfileDownloadedEvent(Profile source)
	{
		super(source);
	}
}
