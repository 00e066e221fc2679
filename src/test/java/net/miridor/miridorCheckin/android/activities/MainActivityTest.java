package net.miridor.miridorCheckin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * The main screen's page reaches the other screens through the bridge, and each screen's page
 * comes back to it (the screen finishes); the tutorial opened from it closes back to it. The
 * HTML5 bundle the screens load holds their pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZgApplication.class, shadows = Screens.RecordingWebView.class)
public class MainActivityTest {

	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		Screens.freshOlderVersion();
		Screens.termsAccepted();
		main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		Screens.pageLoaded(main.get(), R.string.mainIndex);
	}

	@Test
	public void thePageReachesEachScreenAndEachComesBack() {
		goAndBack("goToNetwork", NetworkActivity.class, R.string.networkIndex, "goBackToMain");
		goAndBack("goToPortal", PortalActivity.class, R.string.portalIndex, "goBackToMain");
		goAndBack("goToHelp", HelpActivity.class, R.string.helpIndex, "goToPortal");
		goAndBack("goToMap", MapActivity.class, R.string.mapIndex, "goToPortal");

		Screens.bridge(main.get()).doActionOnAndroid("goToSettings", "", true);
		assertEquals(SettingsActivity.class.getName(), Screens.nextStarted(main.get(), 5000).getComponent().getClassName());
	}

	@Test
	public void theTutorialOpenedFromMainClosesBackToIt() {
		Screens.bridge(main.get()).doActionOnAndroid("goToTutorial", "", true);
		Intent next = Screens.nextStarted(main.get(), 5000);
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(MainActivity.class.toString(), next.getStringExtra("PARENT_ACTIVITY"));

		final TutorialActivity tutorial = Screens.follow(main, TutorialActivity.class, next).get();
		BooleanSupplier rewound = new BooleanSupplier() {
			public boolean getAsBoolean() {
				return tutorial.onResumeAlreadyExecuted.get();
			}
		};
		Screens.runUntil("the tutorial's rewind", 10000, rewound);
		// resumed again (back from the help link's browser), the pages are laid out once more
		Screens.controllerOf(tutorial).pause().resume();
		Screens.runUntil("the tutorial's second rewind", 10000, rewound);
		Screens.tap(tutorial.findViewById(R.id.tutorial_skip_button_container));
		Screens.runUntil("the tutorial closing", 5000, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return tutorial.isFinishing();
			}
		});
		assertNull(shadowOf(tutorial).getNextStartedActivity());
	}

	@Test
	public void theBundleHoldsEachScreensPageWithTheFunctionsJavaCallsAndTheActionsItHandles() throws Exception {
		File bundle = new File(URI.create(ZonaGratis.getHtml5Preparer().getLastPath()));
		String common = read(new File(bundle, "common.js"));
		// Every page: util.setLanguage and util.setUserSessionId (CustomWebViewClient)
		assertTrue(common.contains("setLanguage: function"));
		assertTrue(common.contains("setUserSessionId: function"));
		assertTrue(common.contains("openInternalNotification: function"));
		Object[][] pages = {
			{ R.string.termsOfUseLiteIndex, new String[] { "doAction('goToActivity'", "doAction('readTermsOfUse'" } },
			{ R.string.termsOfUseIndex, new String[] { "doAction('goToActivity'", "doAction('quitApp'" } },
			{ R.string.mainIndex, new String[] { "go('goToNetwork'", "go('goToPortal'", "go('goToHelp'", "go('goToMap'", "go('goToSettings'", "go('goToTutorial'",
					"openInternalNotification: util.openInternalNotification" } },
			{ R.string.networkIndex, new String[] { "showNetworks: function", "openInternalNotification: util.openInternalNotification", "share: function",
					"doAction('goBackToMain'", "doAction('refreshNetworkList'", "doAction('share'" } },
			{ R.string.portalIndex, new String[] { "showPortalActivityArrow: function", "doAction('goBackToMain'",
					"doAction('internetClickEventSearch'", "doAction('internetClickEventButton' + r + c" } },
			{ R.string.helpIndex, new String[] { "doAction('goToPortal'" } },
			{ R.string.mapIndex, new String[] { "doAction('goToPortal'" } },
		};
		for (Object[] page : pages) {
			String name = main.get().getString((Integer) page[0]);
			String text = read(new File(bundle, name));
			assertTrue(name + " uses common.js", text.contains("<script src=\"common.js\"></script>"));
			for (String expected : (String[]) page[1]) {
				assertTrue(name + " has " + expected, text.contains(expected));
			}
		}
	}

	/** The main page's action opens the screen; the screen's page action closes it, back to main. */
	private void goAndBack(String action, Class<? extends CommonActivity> screenClass, int indexId, String backAction) {
		Screens.bridge(main.get()).doActionOnAndroid(action, "", true);
		Intent next = Screens.nextStarted(main.get(), 5000);
		assertEquals(screenClass.getName(), next.getComponent().getClassName());

		ActivityController<? extends CommonActivity> screen = Screens.follow(main, screenClass, next);
		Screens.pageLoaded(screen.get(), indexId);
		final CommonActivity shown = screen.get();
		Screens.bridge(shown).doActionOnAndroid(backAction, "", true);
		Screens.runUntil(screenClass.getSimpleName() + " closing", 5000, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return shown.isFinishing();
			}
		});
		assertNull(shadowOf(shown).getNextStartedActivity());
		screen.pause();
		main.resume();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
