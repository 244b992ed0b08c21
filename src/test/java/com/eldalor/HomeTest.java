/*
 * Drives the home grid of ProfileViewer inside MainActivity by sending item clicks. The tests
 * check what is spoken, the action bar title, and the back button's state and drawable as the grid
 * moves into sub-tiles and back out. They also cover the start with no voice, and
 * ProfileGridAdapter's rules for root, back and title when used on its own.
 */
package com.eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home tiles of ProfileViewer in MainActivity. */
public class HomeTest extends RunsApp {

	static void tap(ProfileViewer viewer, int position) {
		// The view passed is null, so the click handler has only the position and the id to go on.
		viewer.grelha.performItemClick(null, position, viewer.grelha.getItemIdAtPosition(position));
	}

	static String tile(ProfileViewer viewer, int position) {
		return ((ProfileAction) viewer.grelha.getItemAtPosition(position)).text;
	}

	@Test
	public void tapSpeaksOpensSubTilesAndBackStepsUp() {
		ActivityController<MainActivity> main = start();
		ProfileViewer viewer = viewer(main.get());
		ImageButton back = (ImageButton) main.get().findViewById(R.id.homeBotaoBack);
		assertFalse(back.isEnabled());

		tap(viewer, 0);
		// The tile speaks its text and, because it has sub-tiles, opens them. That enables back
		// and swaps in the active drawable.
		assertEquals("I am hungry", shadowOf(Info.getInstance().tts).getLastSpokenText());
		assertEquals("Food", viewer.actionBarTitulo.getText().toString());
		assertEquals("Drink", tile(viewer, 0));
		assertTrue(back.isEnabled());
		assertEquals(R.drawable.menu_back, shadowOf(back.getDrawable()).getCreatedFromResId());

		tap(viewer, 0);
		assertEquals("Drinks", viewer.actionBarTitulo.getText().toString());
		back.performClick();
		assertEquals("Food", viewer.actionBarTitulo.getText().toString());
		// The system back key steps up one level, just as the back button does. At the root it
		// finishes the activity.
		main.get().onBackPressed();
		assertEquals("Basic needs", viewer.actionBarTitulo.getText().toString());
		assertFalse(back.isEnabled());
		assertEquals(R.drawable.menu_back_disabled, shadowOf(back.getDrawable()).getCreatedFromResId());

		// a tile with no sub-tiles goes back to the root
		tap(viewer, 0);
		// Tile 1 under Food has no sub-tiles, so it speaks and returns to the root title.
		tap(viewer, 1);
		assertEquals("I want some fruit", shadowOf(Info.getInstance().tts).getLastSpokenText());
		assertEquals("Basic needs", viewer.actionBarTitulo.getText().toString());

		main.get().onBackPressed();
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void withoutVoiceTapShowsToastAndFirstResumeAlerts() {
		// Starting with no voice makes the first resume alert that text-to-speech is not
		// available.
		ProfileViewer viewer = viewer(start(new String[0]).get());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tts_not_available_alert_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		tap(viewer, 1);
		// With no voice, a tap shows the tile's text as a toast.
		assertEquals("Please help me", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gridAdapterRootBackAndTitleRules() {
		// A null profile gives the title Welcome, no items and a level that is not the root.
		ProfileGridAdapter empty = new ProfileGridAdapter(RuntimeEnvironment.getApplication(), null);
		assertEquals("Welcome", empty.getTitle());
		assertFalse(empty.isRoot());
		assertEquals(0, empty.getCount());

		Profile p = new Profile();
		p.name = "P";
		ProfileAction a = new ProfileAction(), sub = new ProfileAction(), orphan = new ProfileAction();
		a.id = 1;
		a.title = "A";
		sub.id = 2;
		sub.parent = 1;
		// No action has id 9, so opening this orphan gives an empty title.
		orphan.parent = 9;
		a.actions.add(sub);
		p.actions.add(a);
		ProfileGridAdapter adapter = new ProfileGridAdapter(RuntimeEnvironment.getApplication(), p);
		assertTrue(adapter.isRoot());
		assertEquals("P", adapter.getTitle());
		// A sub-level's title comes from the action whose id is the subs' parent, here A.
		adapter.openSub(a.actions);
		assertFalse(adapter.isRoot());
		assertEquals("A", adapter.getTitle());
		// Going back first means the orphan list is opened from the root.
		adapter.goBack();
		adapter.openSub(new java.util.Vector<ProfileAction>(java.util.Arrays.asList(orphan)));
		assertEquals("", adapter.getTitle());
		adapter.openRoot();
		assertTrue(adapter.isRoot());
	}
}
