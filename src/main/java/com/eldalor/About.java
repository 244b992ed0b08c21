/*
 * Shows the about text as the whole screen, in one TextView padded on all sides by the list item
 * padding, and sets the action bar title to the about menu label.
 */
package com.eldalor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * About screen: the about text.
 */
public class About extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView texto = new TextView(this);
		texto.setText(R.string.about_text);
		// getDimension gives pixels as a float, and intValue truncates it, so 16.8 becomes 16.
		int p = Float.valueOf(getResources().getDimension(R.dimen.listaItemPadding)).intValue();
		texto.setPadding(p, p, p, p);
		setContentView(texto);
		getSupportActionBar().setTitle(getString(R.string.menu_about));
	}
}
