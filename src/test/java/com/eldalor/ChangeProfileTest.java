/*
 * Opens ChangeProfile from MainActivity's menu, builds its rows straight from the adapter and
 * answers its dialogs through the latest AlertDialog. open() stores the started MainActivity in
 * main, which the first test later searches for the home viewer. The last test opens no screen. It
 * checks how Info picks the current profile from the device locale and from the languages that
 * have a voice.
 */
package com.eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Change profile, from the main menu. */
public class ChangeProfileTest extends RunsApp {

	MainActivity main;

	ChangeProfile open() {
		main = start().get();
		shadowOf(main).clickMenuItem(R.id.menu_profiles);
		// Robolectric records the intent the menu click asked for but does not start it, so the
		// screen is built here from that intent.
		return Robolectric.buildActivity(ChangeProfile.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static View row(ChangeProfile cp, int i) {
		// A null convertView makes the adapter inflate a new row, so each call shows the adapter's
		// state at that moment.
		return cp.adapter.getView(i, null, cp.lista);
	}

	static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		// Idles the main looper once, so the work the dialog button posts has run before the test
		// goes on.
		until(() -> true);
	}

	@Test
	public void listsBuiltInFirstAndTapLoadsVoicelessProfileAfterAsking() {
		ChangeProfile cp = open();
		View first = row(cp, 0), second = row(cp, 1);
		TextView name = (TextView) second.findViewById(R.id.perfilDownloadsListaItemNome);
		assertEquals("Basic needs", ((TextView) first.findViewById(R.id.perfilDownloadsListaItemNome)).getText());
		assertTrue(((RadioButton) first.findViewById(R.id.perfilDownloadsListaItemRadio)).isChecked());
		assertFalse(((RadioButton) second.findViewById(R.id.perfilDownloadsListaItemRadio)).isChecked());
		assertEquals("Necessidades básicas", name.getText());
		assertEquals(cp.getResources().getColor(R.color.textoDisabled), name.getCurrentTextColor());

		// Row 1 is not the current profile and has no voice, so tapping it asks first. The
		// positive button loads it anyway.
		second.performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		until(cp::isFinishing);
		ProfileViewer viewer = viewer(main);
		assertEquals("Necessidades básicas", viewer.actionBarTitulo.getText().toString());
		assertEquals("Comida", HomeTest.tile(viewer, 0));
		assertEquals(2, Info.getInstance().getPreferredProfileId());
	}

	@Test
	public void voicelessAsksGetVoicesOrCancelAndCurrentJustCloses() {
		ChangeProfile cp = open();
		row(cp, 1).performClick();
		click(DialogInterface.BUTTON_NEGATIVE);
		// The negative button only closes the dialog, so no screen is started.
		assertNull(shadowOf(cp).getNextStartedActivity());
		row(cp, 1).performClick();
		// The neutral button opens Voices and leaves this screen open.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Voices.class.getName(), shadowOf(cp).getNextStartedActivity().getComponent().getClassName());
		assertFalse(cp.isFinishing());

		// Tapping the current profile closes the screen without asking.
		row(cp, 0).performClick();
		assertTrue(cp.isFinishing());
	}

	@Test
	public void longPressLoadsOrDeletesWithItsTwoRefusals() {
		ChangeProfile cp = open();
		// The menu item id is the profile id, and its title picks the action. Profile 1 is the one
		// in use and profile 2 is the Portuguese one.
		RoboMenuItem delete = new RoboMenuItem(1), deletePt = new RoboMenuItem(2);
		delete.setTitle(cp.getString(R.string.delete_profile));
		deletePt.setTitle(cp.getString(R.string.delete_profile));

		cp.onContextItemSelected(delete);
		assertEquals(cp.getString(R.string.delete_profile_in_use),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Deleting profile 2 removes the profile and its stored actions, which leaves one row.
		cp.onContextItemSelected(deletePt);
		assertEquals(1, cp.adapter.getCount());
		assertNull(Profile.fromDB(2));
		assertTrue(ProfileAction.fromDB(2, 0).isEmpty());
		// Profile 1 is now the only profile, and that refusal takes over from the in-use one.
		// Profile 1 stays stored.
		cp.onContextItemSelected(delete);
		assertEquals(cp.getString(R.string.delete_profile_at_least_one),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, Profile.fromDB(1).id);

		RoboMenuItem load = new RoboMenuItem(1);
		load.setTitle(cp.getString(R.string.load_profile));
		cp.onContextItemSelected(load);
		assertTrue(cp.isFinishing());
	}

	/**
	 * Inserts a minimal public profile whose name is its language code, which is enough for
	 * choosing a profile by language.
	 */
	static void addDefault(int id, String language) {
		Profile p = new Profile();
		p.id = id;
		p.language = language;
		p.name = language;
		p.user = p.description = p.cloned_name = "";
		p.eldalor = p.is_public = 1;
		DB.getInstance().addProfile(p);
	}

	@Test
	public void currentProfileIsPreferredThenDeviceLanguageThenEnglishThenRest() {
		Info info = Info.getInstance();
		// Info is its own init listener. The shadow engine answers language availability from
		// addLanguageAvailability.
		info.tts = new TextToSpeech(RuntimeEnvironment.getApplication(), info);
		addDefault(10, "fr");
		addDefault(11, "en");
		addDefault(12, "de");
		Locale device = Locale.getDefault();
		// The device locale is set to German and put back in finally, so later tests see the
		// locale they started with.
		Locale.setDefault(Locale.GERMAN);
		try {
			// No language has a voice yet, so the guess is -1, yet the current profile is still
			// 12, the device's German one.
			assertEquals(-1, info.guessProfileByLocale());
			assertEquals(12, info.getCurrentProfile().id);
			ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
			// French is the only language with a voice, so its profile 10 is chosen.
			assertEquals(10, info.guessProfileByLocale());
			ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
			// English now wins over French, even though German still has no voice.
			assertEquals(11, info.getCurrentProfile().id);
			ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
			// With a German voice, the device language wins.
			assertEquals(12, info.guessProfileByLocale());
			// A preferred profile id overrides every rule that matches by language.
			info.setPreferredProfileId(10);
			assertEquals(10, info.getCurrentProfile().id);
		} finally {
			Locale.setDefault(device);
		}
	}
}
