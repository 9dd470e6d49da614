/*
 * Starts the app from its launch intent and checks what the home screen and the simple screens it
 * leads to do. The home screen's buttons open their screens through intents, which next() checks
 * one by one. The rules screen shows and hides its video overlay, and the informations screen
 * opens its website link with a view intent.
 */
package fr.belmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    /** Starts the app as the launcher does, and leaves it on the home screen. */
    @Test
    public void homeScreen() throws Exception {
        // The manifest's launcher entry decides which activity opens, and it must be
        // StartGameActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartGameActivity home = (StartGameActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();

        assertEquals(app.getFilesDir().getAbsolutePath(), MainApp.internalStorage);
        // The bundled config is expected to hold three twists with version 2024010100.
        assertEquals(3, MainApp.twists.size());
        assertEquals("2024010100", MainApp.jsonVersion);
        // The home screen starts its music as soon as it is set up.
        assertTrue(home.mediaPlayer.isPlaying());

        // Each button only starts its screen and leaves home open, so the same home activity is
        // tapped again for the next button.
        withText(home, R.string.play).performClick();
        next(GameDurationActivity.class);
        withText(home, R.string.rules).performClick();
        next(GameRulesActivity.class);
        withText(home, R.string.informations).performClick();
        next(InformationsActivity.class);
        withText(home, R.string.offline_mode).performClick();
        next(OfflineModeActivity.class);
        withText(home, R.string.biography).performClick();
        BiographyActivity bio = next(BiographyActivity.class);
        withText(bio, R.string.biography_text);
        withText(bio, R.string.back).performClick();
        // The back button finishes the biography instead of starting another screen.
        assertTrue(bio.isFinishing());
    }

    @Test
    public void rulesVideoShowsOnRequestAndHidesOnTap() {
        GameRulesActivity rules = Robolectric.buildActivity(GameRulesActivity.class).setup().get();
        View overlay = rules.findViewById(R.id.layoutVideo);
        assertEquals(View.GONE, overlay.getVisibility());

        rules.findViewById(R.id.llShowVideo).performClick();
        // The overlay is expected to show within 500 ms of the tap, so the looper is run that far
        // ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Tapping the video itself hides the overlay again.
        rules.findViewById(R.id.videoRules).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void informationLinkOpensItsPage() {
        InformationsActivity info = Robolectric.buildActivity(InformationsActivity.class).setup().get();
        // The link is handed to whichever app handles ACTION_VIEW for it.
        withText(info, R.string.website).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.partyquiz.example/", intent.getDataString());
    }
}
