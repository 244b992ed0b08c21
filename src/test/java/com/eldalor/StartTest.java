/*
 * Runs the app start through the splash screen twice: once against the stub service, ending on the
 * home grid, and once against a failing address, ending in an error alert whose button closes both
 * activities.
 */
package com.eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, through the splash screen, to the home grid or to the error alert. */
public class StartTest extends RunsApp {

	@Test
	public void splashReachesHomeGridOfDefaultProfileInDeviceLanguage() {
		// The title, the tile count and the first tile all come from the default profile that the
		// stub serves.
		ProfileViewer viewer = viewer(start().get());

		assertEquals("Basic needs", viewer.actionBarTitulo.getText().toString());
		assertEquals(2, viewer.grelha.getCount());
		assertEquals("Food", ((ProfileAction) viewer.grelha.getItemAtPosition(0)).text);
		assertEquals(1, Info.getInstance().profile.id);
		assertTrue(Info.getInstance().languages.containsKey("pt"));
		// The stub serves one picture per icon id whatever the density part of the path, so the
		// saved file is named by the id alone.
		assertTrue(new File(App.getContext().getDir(Estaticos.ICON_DIR, Context.MODE_PRIVATE), "105.png").exists());
	}

	@Test
	public void unreachableServiceEndsInErrorAlertAndOkClosesApp() {
		WebService.SERVER_URL = "http://127.0.0.1:1/";
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<SplashScreen> splash = splash(main, "en");
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

		assertEquals(splash.get().getString(R.string.splash_error_unable_to_get_profiles),
				shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		until(() -> splash.get().isFinishing());
		// The splash reports the failure to its caller through this result code, and after
		// handBack the main activity must be finishing too.
		assertEquals(10, shadowOf(splash.get()).getResultCode());
		handBack(main, splash);
		assertTrue(main.get().isFinishing());
	}
}
