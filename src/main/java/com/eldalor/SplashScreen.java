/*
 * Shows a status line and progress bar while the app starts up, and reports success or a fatal
 * error to the caller. A worker thread calls Info.initTTS and polls every 200 ms until
 * info.ttsStarted is no longer null, then posts to the main thread to start InitApp. InitApp
 * fetches languages, asks for default profiles when none exist, downloads missing icons, checks
 * the TTS result and loads the current profile, reporting each step through publishProgress. An
 * empty result finishes with RESULT_OK; any other result is shown in a dialog that exits with
 * MainActivity.SPLASH_SCREEN_RESULT_EXIT_APP.
 */
package com.eldalor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class SplashScreen extends AppCompatActivity {

    public DB db = DB.getInstance();
    public Info info = Info.getInstance();
    public TextView status;
    public ProgressBar progresso;
    /**
     * Bound to the main looper so the worker thread can start the AsyncTask on the UI thread,
     * where AsyncTask requires execute to be called.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.splash_screen);
        progresso = (ProgressBar)findViewById(R.id.splashScreenProgresso);
        status = (TextView)findViewById(R.id.splashScreenStatus);
        progresso.setIndeterminate(true);
        status.setText(getString(R.string.splash_tts_init));

        // Polling runs off the UI thread so the 200 ms sleeps never freeze the splash screen.
        Thread thread = new Thread() {
            @Override
            public void run() {
                info.initTTS();
                // ttsStarted has three states: null while TTS is still starting, then true or
                // false. An interrupt is only printed, and polling carries on.
                while (info.ttsStarted == null) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new InitApp().execute();
                    }
                });
            }
        };

        thread.start();
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it always ends the activity
     * with the exit-app result.
     */
    public void showAlertAndExit(String error) {
        new AlertDialog.Builder(this).setMessage(error).setTitle(getString(R.string.error_title)).setCancelable(false).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(MainActivity.SPLASH_SCREEN_RESULT_EXIT_APP);
                finish();
            }
        }).show();
    }

    /**
     * Left empty so Back cannot close the splash screen before initialisation has finished.
     */
    @Override
    public void onBackPressed() {}

    // --------------------------------------------------------------------------------------------

    public class InitApp extends AsyncTask<Void, Object, String> {

        /**
         * Set by getDefaultProfiles on failure; doInBackground returns it as the error message.
         */
        public String error="";

        /**
         * The response is saved only when it is not null, but the list is always reloaded from
         * preferences, so a failed request falls back to the last saved languages.
         */
        public void getLanguages() {
            WebService ws = new WebService();
            String r = ws.getLanguages();
            if(r != null) Info.getInstance().saveLanguagesToPreferences(r);
            Info.getInstance().loadLanguagesFromPreferences();
        }

        /**
         * Returns false and sets error if the response is null or the JSON fails to parse;
         * profiles added before a parse error stay added. With 3 profiles the bar gets max 3, the
         * status shows (1/3) to (3/3), and progress goes 1, 2, 3.
         */
        public boolean getDefaultProfiles() {
            publishProgress(getString(R.string.splash_get_default_profiles));
            WebService ws = new WebService();
            String r = ws.getDefaultProfiles();
            if(r==null) {
                error = getString(R.string.splash_error_unable_to_get_profiles);
                return false;
            }
            try {
                JSONArray jprofiles = new JSONArray(r);
                publishProgress("max", jprofiles.length());
                for(int i=0; i<jprofiles.length(); i++) {
                    publishProgress(getString(R.string.splash_get_default_profiles) + " (" + (i+1) + "/" + jprofiles.length() + ")");
                    Profile profile = Profile.fromJSON(jprofiles.getJSONObject(i));
                    db.addProfile(profile);
                    publishProgress(i+1);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                error = getString(R.string.splash_error_parsing_response);
                return false;
            }
        }

        /**
         * If the list is empty, the bar is left unchanged; otherwise it works like the profile
         * loop, with one step per icon id.
         */
        public void downloadMissingIcons() {
            publishProgress(getString(R.string.splash_check_icons));
            Vector<Integer> icons = db.getIconsToDownload();
            if(icons.size()>0) {
                publishProgress("max", icons.size());
                for(int i=0; i<icons.size(); i++) {
                    publishProgress(getString(R.string.splash_downloading_icons) + " (" + (i+1) + "/" + icons.size() + ")");
                    Estaticos.downloadIcon(icons.get(i));
                    publishProgress(i+1);
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Values passed to publishProgress are decoded in onProgressUpdate: the string
            // "indeterminate", or "max" followed by an int, are commands; any other string is
            // status text; an Integer is the progress value.
            publishProgress("indeterminate");

            publishProgress(getString(R.string.splash_tts_init));

            // obter idiomas
            publishProgress(getString(R.string.splash_updating_languages));
            getLanguages();

            // perfis predefinidos
            publishProgress(getString(R.string.splash_init_database));
            // Default profiles are requested only when db.getProfileCount() returns 0; a failure
            // ends the task with that error.
            if(db.getProfileCount() == 0) {
                if (!getDefaultProfiles()) return error;
            }

            // icones em falta
            downloadMissingIcons();


           // Puts the bar back into spinner mode after the determinate icon or profile phases.
           publishProgress("indeterminate");
            // onCreate starts this task only after ttsStarted has become non-null, so this loop
            // normally exits at once; otherwise it spins, publishing the same status each time.
            while(info.ttsStarted == null) {
                publishProgress(getString(R.string.splash_waiting_for_tts));
            }
            if(!info.ttsStarted) return getString(R.string.splash_failed_tts);

            // carregar perfil actual
            publishProgress(getString(R.string.loading_profile));
            info.loadCurrentProfile(false);

            // An empty string is the success signal that onPostExecute checks.
            return "";
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            Object o = values[0];
            if(o instanceof String) {
                String r = (String)o;
                if(r.equals("indeterminate")) {
                    progresso.setIndeterminate(true);
                    progresso.invalidate();
                } else if(r.equals("max")) {
                    progresso.setIndeterminate(false);
                    // Expects an Integer in the second slot, as sent by the "max" calls.
                    int max = (int)values[1];
                    progresso.setMax(max);
                    progresso.setProgress(0);
                } else {
                    status.setText(r);
                }
            } else if(o instanceof Integer) {
                int progress = (int)o;
                progresso.setProgress(progress);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // overridePendingTransition comes right after finish so the exit uses a fade;
            // listeners are told about the profile only after the task succeeds.
            if (s.equals("")) {
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                info.fireProfileChanged();
            } else {
                showAlertAndExit(s);
            }
        }
    }
}
