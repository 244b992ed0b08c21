/*
 * Activity that lists stored profiles through ChangeProfileListAdapter and lets the user switch to
 * one or delete one. A tap, or the context menu's load item, goes through loadProfile. loadProfile
 * closes the screen if the profile is already active, warns first when its TTS language is
 * unavailable, and otherwise runs LoadProfile. LoadProfile saves the choice and loads the profile
 * off the UI thread, then closes the activity and announces the change through Info.
 */
package com.eldalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

public class ChangeProfile extends AppCompatActivity implements View.OnClickListener{

    Info info = Info.getInstance();
	public ListView lista;

	public ChangeProfileListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.perfil_downloads_lista);
		
		lista = (ListView) findViewById(R.id.perfilDownloadsLista);
		
		adapter = new ChangeProfileListAdapter(this);
		lista.setAdapter(adapter);
		
		getSupportActionBar().setTitle(getString(R.string.menu_profiles));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		Profile p = (Profile) v.getTag();

		menu.setHeaderTitle(p.name);

		// Both items carry the profile id as item id so onContextItemSelected can find the
		// profile; the two are told apart by title.
		menu.add(0, p.id, 0, R.string.load_profile);
		menu.add(0, p.id, 1, R.string.delete_profile);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Profile p = adapter.getProfileById(item.getItemId());

		if (item.getTitle().equals(getString(R.string.delete_profile))){
			// Deletion is refused when at most one public profile is stored and this one is
			// public, and separately when it is the profile in use.
			if(DB.getInstance().getProfileCount() <= 1 && p.is_public == 1){

				Estaticos.showSimpleAlert(this, R.string.info_title, R.string.delete_profile_at_least_one);

			}else if(p.equals(Info.getInstance().profile)){

				Estaticos.showSimpleAlert(this, R.string.info_title, R.string.delete_profile_in_use);

			}else{
				DB.getInstance().deleteProfile(p);
				adapter.refresh();
			}
		}else {
			loadProfile(p);
		}

		return true; // true = consome o evento
	}

	@Override
	public void onClick(View v) {

		Profile p = (Profile) v.getTag();

		loadProfile(p);

	}

	public void loadProfile(final Profile p){
		// Choosing the active profile again only closes the screen, with no reload.
		if(info.profile != null && info.profile.id == p.id){
			finish();
		}else if(Info.getInstance().isTTSLanguageAvailable(p.language) == false){

			// Captured so the dialog callbacks can use the activity as Context: continue loads
			// anyway, the neutral button opens Voices, and cancel does nothing.
			final ChangeProfile cp = this;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.tts_not_available_alert_title);
			builder.setMessage(getString(R.string.tts_not_available_alert_text_purchase));
			builder.setPositiveButton(R.string.tts_not_available_alert_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new LoadProfile(cp).execute(p.id);
				}
			});
			builder.setNeutralButton(R.string.tts_not_available_alert_get_voices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					Intent voices = new Intent(cp, Voices.class);
					startActivity(voices);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}else{
			new LoadProfile(this).execute(p.id);
		}
	}

	public class LoadProfile extends AsyncTask<Integer, Integer, Boolean> {

		ProgressDialog pd;
		Activity a;

		public LoadProfile(Activity a){
			this.a = a;
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot leave while the profile loads.
			pd = ProgressDialog.show(a, getString(R.string.loading), getString(R.string.loading_profile));
			pd.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Runs on a worker thread; the preferred id is stored before the current profile is
			// reloaded.
			Info.getInstance().setPreferredProfileId(params[0]);
			Info.getInstance().loadCurrentProfile(false);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread: dismisses the dialog, closes the activity, then notifies
			// profile-change listeners through Info.
			pd.dismiss();
			ChangeProfile.this.finish();
			Info.getInstance().fireProfileChanged();
		}

	}
	
}
