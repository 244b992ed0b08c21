/*
 * Process-wide singleton holding the app's shared state. This covers the selected profile, the
 * text-to-speech engine, known languages, search language, sign-in token, user id, device UUID and
 * a reference to the main back button. The preferred profile id, languages JSON, token, user id
 * and UUID persist in the default SharedPreferences. loadCurrentProfile resolves the profile
 * through getCurrentProfile, sets the speech language and notifies ProfileChangedListeners.
 * initTTS has to run before speak can use the engine, and speak relies on ttsLanguageSupported,
 * which is set by loadCurrentProfile.
 */
package com.eldalor;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Pair;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Info implements TextToSpeech.OnInitListener{
	private static Info instance;
	public Info(){
		prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		languages = new LinkedHashMap<String, Language>();
		listeners = new ArrayList<ProfileChangedListener>();
	}
	/**
	 * Locks only around creation, so concurrent first calls still build a single instance.
	 */
	public static Info getInstance(){
		synchronized (Info.class){
			if (instance == null){
				instance = new Info();
			}
		}
		return instance;
	}
	SharedPreferences prefs;
	public Profile profile;
	public Profile temp;
	public Boolean ttsLanguageSupported;
	public TextToSpeech tts;
	public Boolean ttsStarted;
	public LinkedHashMap<String, Language> languages;
	public Integer countdown; 
	private List<ProfileChangedListener> listeners;
	public String idiomaPesquisa;
	public String authToken;
	public Integer userId;
	public String uuid;
	public static String PREF_PROFILE = "selectedProfile";
	public static String PREF_LANGUAGES = "availableLanguages";
	public static String PREF_AUTH_TOKEN = "authToken";
	public static String PREF_USER_ID = "userId";
	public static String PREF_UUID = "uuid";
	
	public ImageButton mainBackButton;
	
	public void loadCurrentProfile(){
		loadCurrentProfile(true);
	}
	/**
	 * Passing false updates the profile without notifying listeners. Listeners hear only when the
	 * resolved profile differs by equals from the previous one. If nothing resolves, profile
	 * becomes null and ttsLanguageSupported keeps its earlier value.
	 */
	public void loadCurrentProfile(boolean triggerEvent){
		Profile old = profile;
		profile = getCurrentProfile();
		if (profile != null){
			if (isTTSLanguageAvailable(profile.language)){
				ttsLanguageSupported = true;
				tts.setLanguage(new Locale(profile.language));
			}
			else ttsLanguageSupported = false;
			
			if ((old == null || !old.equals(profile)) && triggerEvent){
				fireProfileChanged();
			}
		}
	}
	/**
	 * When there is no engine or the profile language is unsupported, the text is shown as a short
	 * toast instead; QUEUE_FLUSH cuts off anything still being spoken.
	 */
	public void speak(String text){
		if (tts != null && ttsLanguageSupported){
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
		else{
			Toast.makeText(App.getContext(), text, Toast.LENGTH_SHORT).show();
		}
	}
	public boolean isProfileLoaded(){
		return this.profile != null;
	}
	public boolean isTTSLanguageAvailable(String language){
		if (tts == null) return false;
		int result = tts.isLanguageAvailable(new Locale(language));
		// Any of the three availability codes counts as supported; missing-data and not-supported
		// results do not.
		return (result == TextToSpeech.LANG_AVAILABLE) | (result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) | (result == TextToSpeech.LANG_COUNTRY_AVAILABLE);
	}
	
	public String getDefaultLanguage(){
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}
	
	public int guessProfileByLocale(){
		return guessProfileByLocale(true);
	}
	
	/**
	 * Sorts the default profiles so that the device language comes first, then "en", then the
	 * rest, which keep their database order because Collections.sort is stable. With device
	 * language "pt" and [(de,1),(en,2),(pt,3)] the order becomes pt, en, de. The method then
	 * returns 3 if speech supports pt, else 2 for en, else 1 for de. When requireTTS is false the
	 * first entry wins, and -1 means no entry qualified.
	 */
	public int guessProfileByLocale(boolean requireTTS){
		Vector<Pair<String, Integer>> profileMap = DB.getInstance().getDefaultProfilesLanguageMap();
		final String defaultLanguage = getDefaultLanguage();
		Collections.sort(profileMap, new Comparator<Pair<String, Integer>>(){
			@Override
			public int compare(Pair<String, Integer> lhs, Pair<String, Integer> rhs) {
				String lhsString = lhs.first;
				String rhsString = rhs.first;
				if (lhsString.equals(rhsString)) return 0;
				if (lhsString.equals(defaultLanguage)) return -1;
				if (rhsString.equals(defaultLanguage)) return 1;
				if (lhsString.equals("en")) return -1;
				if (rhsString.equals("en")) return 1;
				return 0;
			}
		});
		for (Pair<String, Integer> entry : profileMap){
			if (isTTSLanguageAvailable(entry.first) || !requireTTS){
				return entry.second;
			} 
		}
		return -1;
	}
	
	/**
	 * Resolution order: the cached profile if it matches the stored preference; the stored id
	 * loaded from DB; a locale guess whose language speech supports; any locale guess; otherwise
	 * null.
	 */
	public Profile getCurrentProfile(){
		int preferredProfile = getPreferredProfileId();
		Profile p = null;
		if (profile != null && preferredProfile == profile.id){
			return profile;
		}
		if (preferredProfile != -1){
			p = Profile.fromDB(preferredProfile);
			if (p != null){
				return p;
			}
		}
		if (p == null){
			int guessProfile = guessProfileByLocale();
			if (guessProfile != -1){
				p = Profile.fromDB(guessProfile);
				if (p != null){
					return p;
				}
			}			
		}		
		if (p == null){
			int guessProfile = guessProfileByLocale(false);
			if (guessProfile != -1){
				p = Profile.fromDB(guessProfile);
				if (p != null){
					return p;
				}
			}			
		}		
		
		return p;
	}
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS){
			ttsStarted = true;
		}
		else{
			ttsStarted = false;
		}
	}
	
	public void initTTS(){
		tts = new TextToSpeech(App.getContext(), this);
	}
	
	public int getPreferredProfileId(){
		// Returns -1 when no profile has been chosen yet.
		return prefs.getInt(Info.PREF_PROFILE, -1);
	}
	public void setPreferredProfileId(int i){
		SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(Info.PREF_PROFILE, i);
        edit.commit();
	}
	public synchronized void addEventListener(ProfileChangedListener listener){
		listeners.add(listener);
	}
	public synchronized void removeEventListener(ProfileChangedListener listener){
		listeners.remove(listener);
	}
	/**
	 * Walks the list backwards so removing a null entry does not skip the next one. Being
	 * synchronized like add and remove keeps other threads from changing the list mid-loop.
	 */
	public synchronized void fireProfileChanged() {
		if(profile == null) return;
		ProfileChangedEvent event = new ProfileChangedEvent(profile);
		
		for(int i = listeners.size() - 1; i >= 0; i--){
			ProfileChangedListener pcl = listeners.get(i);
			if (pcl == null){
				listeners.remove(i);
			}
			else{
				pcl.profileChanged(event);
			}
		}
	}
	
	/**
	 * Keeps the icon in step with the enabled state; does nothing until mainBackButton has been
	 * assigned.
	 */
	public void setMainBackButtonStatus(boolean enabled){
		if (mainBackButton != null){
			mainBackButton.setEnabled(enabled);
			if (enabled){
				mainBackButton.setImageResource(R.drawable.menu_back);
			}
			else{
				mainBackButton.setImageResource(R.drawable.menu_back_disabled);
			}
		}
	}
	/**
	 * Parses the JSON array stored under PREF_LANGUAGES, or a single English entry when nothing is
	 * stored; org.json accepts the single-quoted default. Entries are added to the existing map
	 * keyed by code, so a repeated code overwrites and insertion order is kept. Any parse error
	 * replaces the map with English alone, dropping entries already added.
	 */
	public void loadLanguagesFromPreferences(){
		String languagesJSON = prefs.getString(PREF_LANGUAGES, "[{'code':'en', 'name':'English', 'yes':'Yes', 'no':'No' }]");
		try {
			JSONArray array = new JSONArray(languagesJSON);
			for(int i = 0; i < array.length(); i++){
				JSONObject json = (JSONObject)array.get(i);
				Language l = new Language(
						json.getString("code"),
						json.getString("name"),
						json.getString("yes"),
						json.getString("no")
				);
				languages.put(json.getString("code"), l);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			languages = new LinkedHashMap<String, Language>();
			languages.put("en", new Language("en", "English", "Yes", "No"));
		}
	}
	/**
	 * Stores the string unparsed; it takes effect on the next loadLanguagesFromPreferences.
	 */
	public void saveLanguagesToPreferences(String json){
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_LANGUAGES, json);
		edit.commit();
	}
	/**
	 * An explicit choice wins, then the current profile's language, then "en".
	 */
	public String getIdiomaPesquisa() {
		if (idiomaPesquisa != null){
			return idiomaPesquisa;
		} 
		if (profile != null){
			return profile.language;
		}
		return "en";
	}
	public void setIdiomaPesquisa(String idiomaPesquisa) {
		this.idiomaPesquisa = idiomaPesquisa;
	}
	public boolean isSignedIn(){
		// Signed in means a non-empty stored token; authTokenExpired stores "" to turn this false.
		return !getAuthToken().equals("");
	}
	public String getAuthToken() {
		// Read from preferences once and then served from the field.
		if (authToken != null) return authToken;
		authToken = prefs.getString(PREF_AUTH_TOKEN, "");
		return authToken;
	}
	public Integer getUserId() {
		if (userId != null)	return userId;
		userId = prefs.getInt(PREF_USER_ID, -1);
		return userId;
	}
	/**
	 * Writes both values to preferences and to the fields, so the cached getters return the new
	 * values without rereading.
	 */
	public void setAuthToken(String authToken, int userId){
		SharedPreferences.Editor edit = prefs.edit();
        edit.putString(Info.PREF_AUTH_TOKEN, authToken);
        edit.putInt(Info.PREF_USER_ID, userId);
        edit.commit();
        this.authToken = authToken;
        this.userId = userId;
	}
	/**
	 * Generates a random UUID the first time, persists it, and returns the same value on later
	 * runs until app data is cleared.
	 */
	public String getUUID() {
		if (uuid != null && !uuid.equals("")){
			return uuid;
		}
		uuid = prefs.getString(Info.PREF_UUID, "");
		if (uuid.equals("")){
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor edit = prefs.edit();
	        edit.putString(Info.PREF_UUID, uuid);
	        edit.commit();
		}
		return uuid;
		
	}
	public void authTokenExpired() {
		// The -1 matches the default getUserId reads when no id is stored.
		setAuthToken("", -1);
	}
	
}
