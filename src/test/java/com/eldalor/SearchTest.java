/*
 * Opens ProfileSearch from the main menu and waits for the adapter to leave LOADING after each
 * query. names() turns the adapter into one string: the names joined by semicolons for results, or
 * the adapter's message otherwise. The tests cover filtering, switching the search language, the
 * no-connection row and its reload, the tablet layout with details beside the list, and the
 * adapter's state machine on its own.
 */
package com.eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Search, from the main menu. */
public class SearchTest extends RunsApp {

	static ActivityController<ProfileSearch> open(MainActivity main, int item) {
		shadowOf(main).clickMenuItem(item);
		ActivityController<ProfileSearch> search = Robolectric.buildActivity(ProfileSearch.class, shadowOf(main).getNextStartedActivity()).setup();
		loaded(search.get());
		return search;
	}

	static void loaded(ProfileSearch search) {
		// Any state other than LOADING, including errors, ends the wait.
		until(() -> search.adapter.tipo != ProfileSearchListAdapter.Tipo.LOADING);
	}

	static String names(ProfileSearch search) {
		StringBuilder names = new StringBuilder();
		for (Profile p : search.adapter.profiles)
			names.append(p.name).append(';');
		return search.adapter.tipo == ProfileSearchListAdapter.Tipo.RESULTADOS ? names.toString() : search.adapter.mensagem;
	}

	/** Taps result row i as ListView would, with the row view the adapter made. */
	static void tap(ProfileSearch search, int i) {
		// The row is built with a null convertView and passed to performItemClick, as ListView
		// would pass it.
		View row = search.adapter.getView(i, null, search.list.listView);
		search.list.listView.performItemClick(row, i, search.adapter.getItemId(i));
	}

	@Test
	public void searchListsPublicProfilesOfLanguageFiltersAndSwitchesLanguage() {
		ProfileSearch search = open(start().get(), R.id.menu_search).get();
		assertEquals("Basic needs;Daily routine;School;", names(search));
		View row = search.adapter.getView(2, null, search.list.listView);
		TextView comments = (TextView) row.findViewById(R.id.perfilPesquisaListaItemComentarios);
		assertEquals("School", ((TextView) row.findViewById(R.id.perfilPesquisaListaItemTextoPrincipal)).getText());
		assertEquals("john", ((TextView) row.findViewById(R.id.perfilPesquisaListaItemTextoSub)).getText());
		assertEquals(347, ((RatingBar) row.findViewById(R.id.perfilPesquisaListaItemRating)).getProgress());
		// Comment counts above 99 show as 99+ and the counter is enabled. Row 0's counter is
		// disabled.
		assertEquals("99+", comments.getText());
		assertTrue(comments.isEnabled());
		assertFalse(search.adapter.getView(0, null, null).findViewById(R.id.perfilPesquisaListaItemComentarios).isEnabled());

		// The filter ignores case, so SCHOOL matches School.
		search.onQueryTextSubmit("SCHOOL");
		loaded(search);
		assertEquals("School;", names(search));
		search.onQueryTextSubmit("nothing like this");
		loaded(search);
		assertEquals(search.getString(R.string.profile_search_no_results), names(search));
		// Clearing the query text reloads the full list.
		search.onQueryTextChange("");
		loaded(search);
		assertEquals("Basic needs;Daily routine;School;", names(search));

		MenuBuilder menu = new MenuBuilder(search);
		search.onCreateOptionsMenu(menu);
		// The second entry of the second menu item's submenu switches the search language to pt.
		search.onOptionsItemSelected(menu.getItem(1).getSubMenu().getItem(1));
		loaded(search);
		assertEquals("pt", Info.getInstance().getIdiomaPesquisa());
		assertEquals("Necessidades básicas;Escola;", names(search));

		tap(search, 0);
		assertEquals(ProfileDetailsActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		// The tap stores the profile in Info.temp before opening the details screen.
		assertEquals(2, Info.getInstance().temp.id);
	}

	@Test
	public void noConnectionRowThenReloadOnReturn() throws Exception {
		MainActivity main = start().get();
		// Nothing listens on port 1 of the loopback address, so the request fails and the
		// no-internet row is shown.
		WebService.SERVER_URL = "http://127.0.0.1:1/";
		ActivityController<ProfileSearch> search = open(main, R.id.menu_search);
		assertEquals(search.get().getString(R.string.error_no_internet), names(search.get()));

		// The URL is restored, and pausing then resuming makes the screen load again.
		pointAtService();
		search.pause().resume();
		loaded(search.get());
		assertEquals("Basic needs;Daily routine;School;", names(search.get()));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletShowsDetailsBesideTheList() {
		ProfileSearch search = open(start().get(), R.id.menu_search).get();
		ProfileDetails details = (ProfileDetails) search.getSupportFragmentManager().findFragmentByTag(ProfileSearch.FRAGMENT_TAG);
		assertEquals(search.getString(R.string.select_a_profile), ((TextView) details.rootView).getText());

		tap(search, 1);
		// Idles once, so the fragment transaction commits before the fragment is looked up again.
		until(() -> true);
		details = (ProfileDetails) search.getSupportFragmentManager().findFragmentByTag(ProfileSearch.FRAGMENT_TAG);
		assertEquals("Daily routine", details.nome.getText());
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void adapterStatesLoadingErrorInfoResultsAndParseError() {
		// A new adapter is LOADING with item id -2. Null JSON gives ERRO: one disabled row with id
		// -1.
		ProfileSearchListAdapter adapter = new ProfileSearchListAdapter(false);
		assertEquals(ProfileSearchListAdapter.Tipo.LOADING, adapter.tipo);
		assertEquals(-2, adapter.getItemId(0));
		adapter.parseJson(null);
		assertEquals(ProfileSearchListAdapter.Tipo.ERRO, adapter.tipo);
		assertEquals(1, adapter.getCount());
		assertFalse(adapter.isEnabled(0));
		assertEquals(-1, adapter.getItemId(0));
		// An empty array gives INFO with id -3.
		adapter.parseJson("[]");
		assertEquals(ProfileSearchListAdapter.Tipo.INFO, adapter.tipo);
		assertEquals(-3, adapter.getItemId(0));
		// A profile without its fields fails to parse and gives ERRO with the parsing message.
		adapter.parseJson("[{\"id\": 1}]");
		assertEquals(ProfileSearchListAdapter.Tipo.ERRO, adapter.tipo);
		assertEquals(App.getContext().getString(R.string.error_parsing), adapter.getItem(0));
	}
}
