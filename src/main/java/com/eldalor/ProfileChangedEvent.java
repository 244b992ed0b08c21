package com.eldalor;

import java.util.EventObject;

public class ProfileChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the object where the event happened.
	 */
	public ProfileChangedEvent(Profile source) {
		// The source is the Profile that changed.
		super(source);
	}
}
