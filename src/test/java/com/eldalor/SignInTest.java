/*
 * Tests sign-in and sign-out from the main menu against the local web service: open() reaches the
 * sign-in fragment through the menu, and signIn() fills it, submits it and returns the text of the
 * alert that follows.
 */
package com.eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in and out, from the main menu. */
public class SignInTest extends RunsApp {

	MainActivity main;

	/**
	 * Builds the activity from the intent that the menu click started, then finds its fragment by
	 * the tag signin.
	 */
	SignIn open() {
		main = start().get();
		shadowOf(main).clickMenuItem(R.id.menu_signin);
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		return (SignIn) activity.getSupportFragmentManager().findFragmentByTag("signin");
	}

	/** Signs in with the fields given and answers the alert that follows, or "" when none does. */
	static String signIn(SignIn s, String email, String password) {
		// Only a dialog newer than this one counts as the answer.
		Dialog before = ShadowAlertDialog.getLatestDialog();
		s.email.setText(email);
		s.password.setText(password);
		s.signIn.performClick();
		// Sign-in ends asynchronously, either in a new alert or, on success, in the activity
		// finishing without one.
		until(() -> ShadowAlertDialog.getLatestDialog() != before || s.getActivity().isFinishing());
		return ShadowAlertDialog.getLatestDialog() == before ? "" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signInAlertsThenStoresTokenAndMenuOffersSignOutAndMyProfiles() throws Exception {
		SignIn s = open();
		int requests = service.requests.size();
		// An empty field is refused before any request is sent, so the request count stays the
		// same.
		assertEquals(main.getString(R.string.please_fill_in_both_fields), signIn(s, "maria@example.com", ""));
		assertEquals(requests, service.requests.size());
		// The stub answers error -1 for an unknown e-mail and -2 when the password hash does not
		// match.
		assertEquals(main.getString(R.string.signin_error_unknown_email), signIn(s, "nobody@example.com", "secret"));
		assertEquals(main.getString(R.string.signin_wrong_password), signIn(s, "maria@example.com", "wrong"));
		// A failing address provokes the network error, and pointAtService then points the app
		// back at the stub.
		WebService.SERVER_URL = "http://127.0.0.1:1/";
		assertEquals(main.getString(R.string.error_network), signIn(s, "maria@example.com", "secret"));
		pointAtService();

		assertEquals("", signIn(s, "maria@example.com", "secret"));
		assertEquals(main.getString(R.string.signed_in_successfully), ShadowToast.getTextOfLatestToast());
		assertTrue(Info.getInstance().isSignedIn());
		assertEquals(7, (int) Info.getInstance().getUserId());
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Once signed in, the item reads sign out and my profiles is shown; the stub lists a
		// user's own profiles only for a token it issued.
		assertEquals(main.getString(R.string.menu_signout), menu.findItem(R.id.menu_signin).getTitle());
		assertTrue(menu.findItem(R.id.menu_my_profiles).isVisible());
		assertEquals("Daily routine;Family names;", SearchTest.names(SearchTest.open(main, R.id.menu_my_profiles).get()));

		shadowOf(main).clickMenuItem(R.id.menu_signin);
		assertFalse(Info.getInstance().isSignedIn());
		assertEquals(main.getString(R.string.signin_signout_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void registerOpensRegisterAddress() {
		SignIn s = open();
		s.register.performClick();
		Intent intent = shadowOf(s.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(main.getString(R.string.url_register), intent.getDataString());
	}

	@Test
	public void expiredTokenHeaderSignsOut() {
		// The stub never issued this token, so it still answers but adds the expired-auth header,
		// and that header must sign the app out.
		Info.getInstance().setAuthToken("expired", 7);
		assertTrue(new WebService().getLanguages().contains("English"));
		assertFalse(Info.getInstance().isSignedIn());
	}
}
