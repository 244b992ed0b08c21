package com.eldalor;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start command (README): the app against the stand-in web service, from MainActivity through
 * the splash screen; prints what the home screen then shows.
 */
public class StartApp extends RunsApp {

	/**
	 * Prints instead of asserting, so this fails only if the start or reading the home screen
	 * throws.
	 */
	@Test
	public void run() {
		System.out.println("Web service stand-in at " + WebService.SERVER_URL);
		ProfileViewer viewer = viewer(start().get());
		System.out.println("Bar title: " + viewer.actionBarTitulo.getText());
		for (int i = 0; i < viewer.grelha.getChildCount(); i++) {
			View tile = viewer.grelha.getChildAt(i);
			System.out.println("Tile: " + ((TextView) tile.findViewById(R.id.item_grelha_texto)).getText());
		}
	}
}
