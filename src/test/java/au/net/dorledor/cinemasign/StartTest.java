/*
 * Drives the player's start-up screens at a 960×540 landscape TV size with native graphics. A
 * fresh install moves from splash to terms after three virtual seconds, then to settings, then to
 * the display, and the saved choices survive a relaunch. An accepted, configured player skips the
 * splash on a click, and an invalid save stores nothing.
 */
package au.net.dorledor.cinemasign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class StartTest {
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // There is no `isDestroyed` check here, so each test leaves its last controller
        // undestroyed. The first test destroys its first controller and then builds another for
        // this.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void freshInstallGoesFromSplashThroughTermsAndSettingsToTheDisplay() throws Exception {
        TestSupport.isolate();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // `idle()` runs pending work without advancing the clock, so the splash is still showing.
        TestSupport.idle();
        assertTrue(TestSupport.screenText(activity).contains("Cinema Sign"));
        assertEquals("splash", activity.currentScreen);

        // Three virtual seconds end the splash. Services stay stopped until the terms are
        // accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("terms", activity.currentScreen);
        assertFalse(activity.settings.getPrefBoolean("TermsAccepted", false));
        assertFalse(activity.servicesStarted);

        TestSupport.findButton(activity.root, "Accept").performClick();
        TestSupport.idle();
        assertTrue(activity.settings.getPrefBoolean("TermsAccepted", false));
        assertEquals("settings", activity.currentScreen);
        TestSupport.writePng(activity, "settings-screen.png");

        ((EditText) activity.settingsFields.get("playerCode")).setText("Foyer 1");
        activity.settingsFields.get("DisplayPosterOrTrailer").performClick();
        // Picks the third option of the display-type dialog, which the test expects to store
        // "SessionTimes".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestSupport.findButton(activity.root, "Save and start").performClick();
        TestSupport.idle();
        assertEquals("Foyer 1", activity.settings.getPlayerCode());
        assertEquals("SessionTimes", activity.settings.getDisplayPosterOrTrailer());
        assertEquals("display", activity.currentScreen);
        assertTrue(TestSupport.screenText(activity).contains("Session Times"));
        controller.pause().stop().destroy();

        // A relaunch with saved, accepted settings goes straight to the display once the splash
        // time passes.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("display", controller.get().currentScreen);
    }

    @Test
    public void splashClickOnAnAcceptedConfiguredPlayerEndsOnTheDisplay() {
        TestSupport.accepted("Poster");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.idle();
        assertEquals("splash", activity.currentScreen);
        // Clicking the root's first child ends the splash early and, with terms already accepted,
        // starts the services.
        activity.root.getChildAt(0).performClick();
        TestSupport.idle();
        assertEquals("display", activity.currentScreen);
        assertTrue(activity.servicesStarted);
    }

    @Test
    public void aRefusedSaveStoresNothing() {
        TestSupport.isolate().putPrefBoolean("TermsAccepted", true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("settings", activity.currentScreen);
        ((EditText) activity.settingsFields.get("playerCode")).setText("Foyer 2");
        ((EditText) activity.settingsFields.get("PosterDelay")).setText("soon");
        TestSupport.findButton(activity.root, "Save and start").performClick();
        TestSupport.idle();
        assertEquals("", activity.settings.getPrefString("playerCode", ""));
        assertEquals("settings", activity.currentScreen);
        assertTrue(activity.settingsFields.get("PosterDelay").isFocused());
    }
}
