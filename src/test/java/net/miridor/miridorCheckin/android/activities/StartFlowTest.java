package net.miridor.miridorCheckin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZgApplication;
import net.miridor.miridorCheckin.ZonaGratis;

/**
 * The older version's start, terms not accepted yet: splash, lite terms, terms (accepted), the
 * tutorial, and the main screen. Each screen is started with the intent the one before it
 * started, and the one before is paused, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZgApplication.class, shadows = Screens.RecordingWebView.class)
public class StartFlowTest {

	@Before
	public void setUp() {
		Screens.freshOlderVersion();
	}

	@Test
	public void splashWithTermsNotAcceptedLeadsThroughTheTermsAndTheTutorialToMain() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)).setup();
		Intent next = Screens.nextStarted(splash.get(), 20000);
		assertEquals(TermsOfUseLiteActivity.class.getName(), next.getComponent().getClassName());

		// The lite terms: the page asks for the full terms
		TermsOfUseLiteActivity lite = Screens.follow(splash, TermsOfUseLiteActivity.class, next).get();
		Screens.pageLoaded(lite, R.string.termsOfUseLiteIndex);
		Screens.bridge(lite).doActionOnAndroid("readTermsOfUse", "", true);
		next = Screens.nextStarted(lite, 5000);
		assertEquals(TermsOfUseActivity.class.getName(), next.getComponent().getClassName());

		// The terms: accepted, which is stored, and the tutorial opens
		final TermsOfUseActivity terms = Screens.follow(Screens.controllerOf(lite), TermsOfUseActivity.class, next).get();
		Screens.pageLoaded(terms, R.string.termsOfUseIndex);
		assertEquals(0, termsAcceptedInStorage());
		Screens.bridge(terms).doActionOnAndroid("goToActivity", "", true);
		next = Screens.nextStarted(terms, 5000);
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(TermsOfUseActivity.class.toString(), next.getStringExtra("PARENT_ACTIVITY"));
		Screens.runUntil("the acceptance stored", 5000, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return termsAcceptedInStorage() == 1;
			}
		});

		// The tutorial: once its pages have rewound, Skip opens the main screen
		final TutorialActivity tutorial = Screens.follow(Screens.controllerOf(terms), TutorialActivity.class, next).get();
		Screens.runUntil("the tutorial's rewind", 10000, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return tutorial.onResumeAlreadyExecuted.get();
			}
		});
		Screens.tap(tutorial.findViewById(R.id.tutorial_skip_button_container));
		next = Screens.nextStarted(tutorial, 5000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// The main screen shows its page
		MainActivity main = Screens.follow(Screens.controllerOf(tutorial), MainActivity.class, next).get();
		Screens.pageLoaded(main, R.string.mainIndex);
		assertTrue(main.getMainUrl().startsWith("file://"));
	}

	@Test
	public void aNotificationsTapShowsItsNotesOnMainOnceAndTheApkNoteOpensTheOfferedApk() {
		Screens.termsAccepted();
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("from-notification", true)
				.putExtra("info-message-from-notification", true).putExtra("info-message-text", "Free maps")
				.putExtra("download-apk-from-notification", true).putExtra("download-apk-text", "Get it").putExtra("APK", "offer.apk");
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, tap).setup();
		Intent next = Screens.nextStarted(splash.get(), 20000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		final MainActivity main = Screens.follow(splash, MainActivity.class, next).get();
		Screens.pageLoaded(main, R.string.mainIndex);
		Screens.runUntil("the notes", 15000, () -> Screens.calls(main, "fromAndroid.openInternalNotification").size() == 2);
		List<String> notes = Screens.calls(main, "fromAndroid.openInternalNotification");
		assertTrue(notes.contains("fromAndroid.openInternalNotification('Free maps', '', 'main > internal-note-info-message', '0', 'icon-alert.png');"));
		assertTrue(notes.contains("fromAndroid.openInternalNotification('Get it', 'installDownloadedApk', 'main > internal-note-download-apk', '0', 'icon-download.png');"));
		assertFalse(ZonaGratis.getInternalNotification().isSetToShowInfoMessageInternalNote() || ZonaGratis.getInternalNotification().isSetToShowDownloadApkInternalNote());

		Screens.bridge(main).doActionOnAndroid("installDownloadedApk", "", true);
		next = Screens.nextStarted(main, 5000);
		assertEquals(ExternalActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("offer.apk", next.getStringExtra("APK"));
	}

	/** The terms_of_use_already_accepted column of the app's database, read past AppStates' cache. */
	private static int termsAcceptedInStorage() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("zg").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor cursor = db.query("app_states", new String[] { "terms_of_use_already_accepted" }, null, null, null, null, null);
			try {
				return cursor.moveToNext() ? cursor.getInt(0) : -1;
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
	}
}
