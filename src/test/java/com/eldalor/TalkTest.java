/*
 * Tests the talk screen reached from the home talk button. Typed or picked phrases are spoken
 * through the shadowed text-to-speech and stored per language for autocomplete. Suggestions rank
 * by how often a phrase was added and mark the part that matches.
 */
package com.eldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Talk, from the home talk button. */
public class TalkTest extends RunsApp {

	static Talk talk() {
		MainActivity main = start().get();
		main.findViewById(R.id.homeBotaoTalk).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		TalkActivity activity = Robolectric.buildActivity(TalkActivity.class, intent).setup().get();
		return (Talk) activity.getSupportFragmentManager().findFragmentByTag("talk");
	}

	/**
	 * Returns the last text the shadowed speech engine spoke, or null if it has spoken nothing.
	 */
	static String spoken() {
		return shadowOf(Info.getInstance().tts).getLastSpokenText();
	}

	@Test
	public void typedPhraseIsSpokenClearedAndStoredYesNoSpeak() {
		Talk talk = talk();
		talk.botaoFalar.performClick();
		// Speaking with an empty field says nothing and stores nothing.
		assertNull(spoken());
		assertTrue(DB.getInstance().getAutoComplete("", "en").isEmpty());

		talk.atv.setText("good night");
		talk.botaoFalar.performClick();
		assertEquals("good night", spoken());
		assertEquals("", talk.atv.getText().toString());
		// The lookup matches inside a phrase, not only at its start.
		assertEquals(Arrays.asList("good night"), DB.getInstance().getAutoComplete("night", "en"));

		talk.botaoSim.performClick();
		assertEquals("Yes", spoken());
		talk.botaoNao.performClick();
		assertEquals("No", spoken());
	}

	@Test
	public void suggestionsShowStoredPhrasesWithMatchInBoldUnderlinedAndPickingSpeaks() {
		Talk talk = talk();
		DB.getInstance().addAutoComplete("night owl", "en");
		DB.getInstance().addAutoComplete("good night", "en");
		// Added twice, so it outranks night owl; the Portuguese entry is never offered for
		// English.
		DB.getInstance().addAutoComplete("good night", "en");
		DB.getInstance().addAutoComplete("noite", "pt");

		talk.atv.setText("night");
		// Suggestions arrive after filtering, so the test waits for them.
		until(() -> talk.adapter.getCount() == 2);
		assertEquals("good night", talk.adapter.getItem(0));
		Spanned text = (Spanned) ((TextView) talk.adapter.getView(0, null, null)).getText();
		assertEquals("good night", text.toString());
		StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
		UnderlineSpan underline = text.getSpans(0, text.length(), UnderlineSpan.class)[0];
		// In good night the match night runs from 5 to 10, and it is both bold and underlined.
		assertEquals(5, text.getSpanStart(bold));
		assertEquals(10, text.getSpanEnd(underline));

		talk.atv.showDropDown();
		ListView list = (ListView) shadowOf(talk.getActivity().getApplication()).getLatestPopupWindow().getContentView();
		// Position 1 is night owl, which ranks second.
		list.performItemClick(null, 1, 1);
		assertEquals("night owl", spoken());
	}

	@Test
	public void autoCompleteCountsHitsKeepsLanguageAndLimits() {
		DB db = DB.getInstance();
		for (int i = 0; i < AutoCompleteAdapter.LIMIT + 5; i++)
			db.addAutoComplete("phrase " + i, "en");
		// A second hit puts phrase 7 first, ahead of the phrases added once, and the list is still
		// cut to LIMIT.
		db.addAutoComplete("phrase 7", "en");
		db.addAutoComplete("phrase x", "pt");

		assertEquals(AutoCompleteAdapter.LIMIT, db.getAutoComplete("phrase", "en").size());
		assertEquals("phrase 7", db.getAutoComplete("phrase", "en").get(0));
		assertEquals(Arrays.asList("phrase x"), db.getAutoComplete("phrase", "pt"));
	}
}
