package fr.belmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app as its manifest makes it: MainApp as the Application, screens opened by the intents
 * that the app itself starts. Sounds and videos play through Robolectric's media player.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    MainApp app;
    OfflineDownloadService offlineService;

    @Before
    public void newGame() {
        app = (MainApp) RuntimeEnvironment.getApplication();
        // As the system does, binding to the app's service hands its binder on.
        offlineService = Robolectric.setupService(OfflineDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OfflineDownloadService.class), offlineService.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        MainApp.gameState = "UNSTARTED";
        MainApp.teamAPts = 0;
        MainApp.teamBPts = 0;
        MainApp.teamTurn = "A";
        MainApp.switch1 = 30;
        MainApp.gameDuration = 23;
        MainApp.teamARounds = new ArrayList<>();
        MainApp.teamBRounds = new ArrayList<>();
        MainApp.flashLight = false;
        MainApp.frontCamera = false;
        MainApp.loadConfigFile();
    }

    /** The view of the activity that shows the string, as a player finds it. */
    static View withText(Activity activity, int string) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(string));
        assertNotNull(activity.getString(string), view);
        return view;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View tagged(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Opens the screen that the app started last, with the app's own intent. */
    <T extends Activity> T next(Class<T> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lets the main thread run until the condition holds, for work done on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(true, condition.getAsBoolean());
    }
}
