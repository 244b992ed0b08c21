/*
 * Main screen of the app, built on the shared Info singleton. On create it shows a splash activity
 * for a result when no profile is loaded yet, and closes itself if the splash returns the exit
 * code. It then always builds the layout behind the splash. The options menu changes with the
 * sign-in state and is rebuilt on every resume, so changes made in other activities appear on
 * return. Back presses, from the key or the on-screen button, first move up inside the tile
 * adapter of the ProfileViewer fragment before leaving the activity.
 */
package com.eldalor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import java.lang.reflect.Field;
import java.util.Timer;

/**
 * Main application window with:
 * <p>
 * - Quick access to current profile
 * <p>
 * - Quick access to select a new profile
 * <p>
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    // Splash screen request and result codes
    final static int SPLASH_SCREEN_RESULT = 0;
    /**
     * Result code that onActivityResult checks, together with request code SPLASH_SCREEN_RESULT,
     * to finish this activity; any other result from the splash leaves the main screen open.
     */
    final static int SPLASH_SCREEN_RESULT_EXIT_APP = 10;


    ImageButton botaoTalk, botaoSOS;

    /**
     * Set from the singleton in onCreate before initUI runs; initUI and the menu methods read it,
     * so the assignment must stay first.
     */
    private Info info;

    /**
     * Cancelled in onPause only when alertContagem is non-null, so a timer without a dialog keeps
     * running.
     */
    Timer temporizador;

    ProgressDialog alertContagem;
    // ------------------------------------------------------------------------
    // NATIVE FUNCTIONS
    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load common used info
        info = Info.getInstance();

        // Show the splash screen if no profile has been loaded yet.
        if (!info.isProfileLoaded()) {
            // Started for a result so onActivityResult can close the app; the main UI below is
            // still built and sits behind the splash.
            Intent intent = new Intent(this, SplashScreen.class);
            startActivityForResult(intent, SPLASH_SCREEN_RESULT);
        }

        initUI();

    }


    @Override
    public void onStart() {
        super.onStart();
        if (Info.getInstance().countdown != null) {
            int count = Info.getInstance().countdown;
        }
    }

    // ------------------------------------------------------------------------
    // SETUP / ONCREATE FUNCTIONS
    // ------------------------------------------------------------------------

    /**
     * Creates the interface. loads the layout and changes some stylings if
     * needed.
     */
    public void initUI() {
        // Basic settings
        setContentView(R.layout.main);


        // Back button
        info.mainBackButton = (ImageButton) findViewById(R.id.homeBotaoBack);
        // The back button is kept on the shared Info object rather than in a field of this
        // activity, and it starts disabled.
        info.mainBackButton.setEnabled(false);
        info.mainBackButton.setOnClickListener(this);

        // Talk
        botaoTalk = (ImageButton) findViewById(R.id.homeBotaoTalk);
        botaoTalk.setOnClickListener(this);

        // Runs after setContentView, before the action bar first builds its menu.
        forceOverflowHack();
    }

    /**
     * Force use of overflow menu even in devices with a hardware menu key.
     */
    public void forceOverflowHack() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reads the private framework field through reflection; setting it to false makes the
            // framework report no hardware menu key, so the overflow button is drawn. Any failure,
            // such as the field not existing, is swallowed and the default behaviour stays.
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    // ------------------------------------------------------------------------
    // MAIN MENU
    // ------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Both items come from R.menu.main; when signed in the sign-in item is relabelled as sign
        // out, and when signed out My profiles is hidden and disabled.
        MenuItem myProfiles = menu.findItem(R.id.menu_my_profiles);
        MenuItem signIn = menu.findItem(R.id.menu_signin);

        if (info.isSignedIn()) {
            signIn.setTitle(R.string.menu_signout);
        } else {
            myProfiles.setVisible(false);
            myProfiles.setEnabled(false);
        }

        return true;
    }

    // ------------------------------------------------------------------------
    // ONRESULT + ONRESUME + ONPAUSE
    // ------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Splashscreen exit application
        if (requestCode == SPLASH_SCREEN_RESULT
                && resultCode == SPLASH_SCREEN_RESULT_EXIT_APP)
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces onCreateOptionsMenu to run again so a sign-in done in SignInActivity, or a
        // sign-out, shows in the menu titles.
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes the countdown dialog and stops its timer when the activity leaves the foreground.
        if (alertContagem != null) {
            alertContagem.dismiss();
            if (temporizador != null) {
                temporizador.cancel();
            }
        }
    }

    // ------------------------------------------------------------------------
    // INTERCEPT BACK BUTTON
    // ------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Looks up the tile fragment by its container id; before that fragment is attached the
        // press is ignored, so the activity cannot be left this way.
        ProfileViewer profileViewer = (ProfileViewer) getSupportFragmentManager().findFragmentById(R.id.homeFragmentGrelha);

        if (profileViewer == null) return; // We have no tiles yet...

        // At the adapter root the default handling closes the activity; deeper in the tile tree
        // one level is popped instead.
        if (profileViewer.adapter.isRoot()) {
            super.onBackPressed();
        } else {
            profileViewer.adapter.goBack();
        }
    }

    // ------------------------------------------------------------------------
    // INTERNAL FUNCTIONS (NOT PART OF THE LIFE CYCLE OF APP)
    // ------------------------------------------------------------------------

    /**
     * Sign in / sign out
     */
    public void signInOut() {
        // Signing out clears the token with an empty string and -1, empties the cache, shows a
        // confirmation and refreshes the menu. Signing in only opens SignInActivity, and the menu
        // is refreshed later by onResume.
        if (info.isSignedIn()) {
            // Clear current token
            Info.getInstance().setAuthToken("", -1);

            // Clear the cache
            Cache.getInstance().clearCache();

            Estaticos.showSimpleAlert(this, R.string.info_title,
                    R.string.signin_signout_success);
            invalidateOptionsMenu();
        } else
            openActivity(SignInActivity.class);
    }

    /**
     * Open an activity.
     *
     * @param classe classe to be opened
     */
    public void openActivity(Class<?> classe) {
        Intent intent = new Intent(this, classe);
        startActivity(intent);
    }

    public void openMyProfiles() {
        Intent it = new Intent(this, ProfileSearch.class);
        // Same ProfileSearch activity that menu_search opens, distinguished only by this boolean
        // extra.
        it.putExtra("myprofiles", true);
        startActivity(it);
    }

    // ------------------------------------------------------------------------
    // BUTTON CLICKS
    // ------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.homeBotaoTalk) {
            openActivity(TalkActivity.class);
        } else if (v.getId() == R.id.homeBotaoBack) {
            // The on-screen back button goes through onBackPressed, so it follows the same tile
            // navigation as the hardware key.
            onBackPressed();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // MENU OPTION SELECTION
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the event; unknown ids fall through to the
        // superclass.
        if (item.getItemId() == R.id.menu_profiles) {
            openActivity(ChangeProfile.class);
            return true;
        } else if (item.getItemId() == R.id.menu_search) {
            openActivity(ProfileSearch.class);
            return true;
        } else if (item.getItemId() == R.id.menu_my_profiles) {
            openMyProfiles();
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            openActivity(Preferencias.class);
            return true;
        } else if (item.getItemId() == R.id.menu_signin) {
            signInOut();
            return true;
        } else if (item.getItemId() == R.id.menu_voices) {
            openActivity(Voices.class);
            return true;
        } else if (item.getItemId() == R.id.menu_about) {
            openActivity(About.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
