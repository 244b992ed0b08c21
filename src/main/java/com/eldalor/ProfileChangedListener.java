package com.eldalor;

import java.util.EventObject;

/**
 * Receives a ProfileChangedEvent whose source is the changed Profile.
 */
public interface ProfileChangedListener {
	/**
	 * This is triggered whenever a change to the profile happens.
	 * 
	 * @param event
	 *            Info about the event
	 */
	public void profileChanged(EventObject event);
}
