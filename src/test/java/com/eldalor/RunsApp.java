package com.eldalor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import stub.WebServiceStub;

/**
 * Runs the app as the device would, against the stand-in web service: the start through the
 * splash screen, with Robolectric playing the text-to-speech engine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunsApp {

	static WebServiceStub service;

	/**
	 * AsyncTask work runs one task at a time, as on the device, on a thread with a Looper:
	 * Robolectric's View.setAnimation asks for one where the device's does not.
	 */
	static Executor background;

	/** Points the app at the stand-in service, started once for all tests, and AsyncTask work at its thread. */
	@Before
	public void pointAtService() throws Exception {
		// The thread lives in a static, so it is made once and reused by every test.
		if (background == null) {
			HandlerThread thread = new HandlerThread("AsyncTask");
			thread.start();
			// Posting to one Handler makes an Executor that runs tasks one at a time, in order.
			background = new Handler(thread.getLooper())::post;
		}
		// Set before every test, as each test starts with fresh shadows.
		ShadowPausedAsyncTask.overrideExecutor(background);
		if (service == null)
			service = new WebServiceStub();
		// Reset each time, as tests may point the app elsewhere.
		WebService.SERVER_URL = service.url();
		Estaticos.ICON_URL = service.iconUrl();
	}

	/** Forgets the app's singletons, so that the next test's App.onCreate starts them afresh. */
	@After
	public void forgetSingletons() throws Exception {
		// Each pair is a class and a static field; a renamed field makes this throw.
		for (String[] f : new String[][] {{"Info", "instance"}, {"DB", "instance"}, {"Cache", "sharedCache"}}) {
			Field field = Class.forName("com.eldalor." + f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Idles the main looper while background work goes on, until done holds (20 s at most). */
	static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Idling runs what background work posted to the main thread; the sleep gives that
			// work time to go on.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs whatever became due on the pass that met the condition.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the splash screen MainActivity asked for and answers the TTS init as the engine would,
	 * with a voice for each of the given languages.
	 */
	static ActivityController<SplashScreen> splash(ActivityController<MainActivity> main, String... voices) {
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Paused and stopped as it would be when the splash screen covers it.
		main.pause().stop();
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, intent).setup();
		// The engine is made by the splash screen, not necessarily right away.
		until(() -> Info.getInstance().tts != null);
		for (String language : voices)
			ShadowTextToSpeech.addLanguageAvailability(new Locale(language));
		// Languages are added first so the app sees them while handling init.
		shadowOf(Info.getInstance().tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return splash;
	}

	/** Hands the finished splash screen's result back to MainActivity, which comes to the front. */
	static void handBack(ActivityController<MainActivity> main, ActivityController<SplashScreen> splash) {
		shadowOf(main.get()).receiveResult(splash.getIntent(), shadowOf(splash.get()).getResultCode(), null);
		// MainActivity may finish on the result; a finished activity is not brought back.
		if (!main.get().isFinishing())
			main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The start: MainActivity, the splash screen to its end, back on the home grid. */
	static ActivityController<MainActivity> start(String... voices) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<SplashScreen> splash = splash(main, voices);
		until(() -> splash.get().isFinishing());
		handBack(main, splash);
		return main;
	}

	/** The started app with a voice for the device's language. */
	static ActivityController<MainActivity> start() {
		// Voice for the device's language only, so profiles in other languages count as voiceless.
		return start(Locale.getDefault().getLanguage());
	}

	static ProfileViewer viewer(MainActivity main) {
		return (ProfileViewer) main.getSupportFragmentManager().findFragmentById(R.id.homeFragmentGrelha);
	}
}
