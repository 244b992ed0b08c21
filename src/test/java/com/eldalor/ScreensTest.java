/*
 * Each test starts the app. open() then clicks a main-menu item, checks which class the started
 * intent targets and builds that screen. The tests cover the menu and the settings, voices and
 * about screens, which need no web service.
 */
package com.eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** The main menu and the screens with no web service: settings, voices and about. */
public class ScreensTest extends RunsApp {

	/**
	 * Set by each test before open() is used.
	 */
	MainActivity main;

	<T extends Activity> T open(int item, Class<T> screen) {
		shadowOf(main).clickMenuItem(item);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void menuOpensEachScreenAndHidesMyProfilesWhenSignedOut() {
		main = start().get();
		open(R.id.menu_profiles, ChangeProfile.class);
		open(R.id.menu_search, ProfileSearch.class);
		// My profiles opens ProfileSearch with the myprofiles extra set to true.
		assertTrue(open(R.id.menu_my_profiles, ProfileSearch.class).getIntent().getBooleanExtra("myprofiles", false));
		open(R.id.menu_settings, Preferencias.class);
		open(R.id.menu_signin, SignInActivity.class);
		open(R.id.menu_voices, Voices.class);
		open(R.id.menu_about, About.class);

		// A freshly filled menu shows the signed-out state: the sign-in title, and My profiles
		// hidden.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(main.getString(R.string.menu_signin), menu.findItem(R.id.menu_signin).getTitle());
		assertFalse(menu.findItem(R.id.menu_my_profiles).isVisible());
	}

	@Test
	public void settingsClearHistoryEmptiesStoredPhrases() {
		main = start().get();
		DB.getInstance().addAutoComplete("hello", "en");
		Preferencias settings = open(R.id.menu_settings, Preferencias.class);
		settings.clearHistory.performClick();
		// An empty prefix asks for all stored phrases in en, and clearing leaves none.
		assertTrue(DB.getInstance().getAutoComplete("", "en").isEmpty());
		assertFalse(settings.clearHistory.isEnabled());
		assertEquals(settings.getString(R.string.autocomplete_history_cleared), settings.clearHistory.getText());
	}

	@Test
	public void voicesListHeadingsAndVoicesWhoseButtonsOpenTheirAddresses() {
		main = start().get();
		Voices voices = open(R.id.menu_voices, Voices.class);
		VoicesListAdapter adapter = (VoicesListAdapter) voices.lista.getAdapter();
		// The adapter mixes uppercase language headings with voices: index 0 is a heading, index 1
		// is Anna, index 3 is the next heading.
		assertEquals("ENGLISH", adapter.getItem(0));
		assertEquals("PORTUGUESE", adapter.getItem(3));
		View anna = adapter.getView(1, null, voices.lista);
		assertEquals("Anna", ((TextView) anna.findViewById(R.id.vozesListaItemTextoPrincipal)).getText());

		// Both buttons carry the voice's JSON, so preview and buy each open their own address as
		// an ACTION_VIEW intent.
		anna.findViewById(R.id.vozesListaItemBotaoPreview).performClick();
		assertEquals("https://voices.example/en/anna/preview", shadowOf(voices).getNextStartedActivity().getDataString());
		anna.findViewById(R.id.vozesListaItemBotaoBuy).performClick();
		Intent buy = shadowOf(voices).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("https://voices.example/en/anna/buy", buy.getDataString());
	}

	@Test
	public void aboutShowsItsText() {
		main = start().get();
		About about = open(R.id.menu_about, About.class);
		// The content view's first child is the TextView that About set.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_text), text.getText().toString());
	}
}
