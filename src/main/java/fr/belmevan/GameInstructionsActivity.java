/*
 * Shows the win rules, with the game's duration inserted into a string resource and rendered as
 * HTML. launchGame logs a start event with no properties to Firebase and Amplitude, then opens
 * LaunchGameActivity.
 */
package fr.belmevan;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

public class GameInstructionsActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_instructions);
        TextView tvWinInstructions = findViewById(R.id.tvWinInstructions);
        // The duration is passed as a string format argument, and the formatted text is then
        // parsed as HTML.
        tvWinInstructions.setText(Html.fromHtml(getResources().getString(R.string.win_instructions,MainApp.gameDuration+"")));
    }

    public void launchGame(View v) {
        Intent intent = new Intent(this, LaunchGameActivity.class);
        Bundle bundle = new Bundle();
        FirebaseAnalytics.getInstance(this).logEvent("debut_partie", bundle);
        JSONObject eventProperties = new JSONObject();

        Amplitude.getInstance().logEvent("debut_partie", eventProperties);

        startActivity(intent);
    }

    /**
     * Unlike GameDurationActivity's returnHome, which only finishes, this clears the task and
     * restarts at the start screen.
     */
    public void returnHome(View v) {
        Intent intent = new Intent(this, StartGameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
