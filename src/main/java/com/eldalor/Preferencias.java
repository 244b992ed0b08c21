/*
 * Preference screen built from an XML resource, with a footer button that clears the autocomplete
 * history in the database. The button is disabled and relabelled after use.
 */
package com.eldalor;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Preferences screen.
 */
public class Preferencias extends PreferenceActivity implements View.OnClickListener {

	Button clearHistory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencias);

		// Footer
		ListView listView = this.getListView();
		// The footer is inflated without a parent and added below the preference list returned by
		// getListView.
		View footerView = LayoutInflater.from(this).inflate(R.layout.preferencias_rodape, null);
		listView.addFooterView(footerView);

		// Button
		clearHistory = (Button) footerView.findViewById(R.id.preferenciasBotaoClearHistory);
		clearHistory.setText(R.string.autocomplete_clear_history);
		clearHistory.setOnClickListener(this);
	}

	/*
	 * Validate phone number
	 */
	Preference.OnPreferenceChangeListener phoneNumberListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// When the value is not a valid global phone number, a toast is shown and false is
			// returned, so the preference keeps its old value.
			if (PhoneNumberUtils.isGlobalPhoneNumber(newValue.toString()))
				return true;
			Toast.makeText(Preferencias.this, getString(R.string.error_invalid_phone_number), Toast.LENGTH_SHORT).show();
			return false;
		}
	};

	/*
	 * Buttons for configuration
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.preferenciasBotaoClearHistory) {
			DB.getInstance().clearAutoCompleteHistory();
			// Disabled after clearing so the history is cleared once per visit to this screen,
			// with the label showing the result.
			clearHistory.setEnabled(false);
			clearHistory.setText(R.string.autocomplete_history_cleared);
		}
	}
}
