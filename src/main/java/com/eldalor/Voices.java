package com.eldalor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;

/**
 * Voices for the known languages, from res/raw/voices; each voice row's preview and buy buttons
 * open that voice's addresses.
 */
public class Voices extends AppCompatActivity implements View.OnClickListener {

	ListView lista;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lista = new ListView(this);
		lista.setAdapter(new VoicesListAdapter(this));
		setContentView(lista);
		getSupportActionBar().setTitle(getString(R.string.menu_voices));
	}

	@Override
	public void onClick(View v) {
		// VoicesListAdapter tags both buttons with the voice's JSON object.
		JSONObject voz = (JSONObject) v.getTag();
		// Every clicked view other than the preview button opens the voice's "buy" address, so
		// only these two buttons may carry this listener.
		if (v.getId() == R.id.vozesListaItemBotaoPreview)
			Estaticos.abrirURL(this, voz.optString("preview"));
		else
			Estaticos.abrirURL(this, voz.optString("buy"));
	}
}
