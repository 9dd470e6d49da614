/*
 * Lets the player pick a game length and starts a new game. setGameDuration resets the shared
 * scores, round lists and state in MainApp and records the start time in seconds. It then reads
 * the duration from the tapped view's tag, logs it to both analytics services and opens the
 * instructions screen.
 */
package fr.belmevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDurationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_duration);
    }

    public void setGameDuration(View v){

        MainApp.teamAPts = 0;
        MainApp.teamBPts = 0;
        MainApp.gameState = "CREATED";
        MainApp.switch1 = 30;
        MainApp.gameStartTime = System.currentTimeMillis()/1000;
        MainApp.teamARounds = new ArrayList<>();
        MainApp.teamBRounds = new ArrayList<>();
        // The tag must be an integer string, since parseInt throws NumberFormatException
        // otherwise. GameHistoryActivity reads this value as a points limit and allows edits only
        // while the leading score is below it.
        Integer duration = Integer.parseInt(v.getTag().toString());
        MainApp.gameDuration = duration;
        Bundle bundle = new Bundle();
        bundle.putInt("value", duration);
        FirebaseAnalytics.getInstance(this).logEvent("duree_partie", bundle);

        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("value", duration);

        } catch (JSONException e) {
        }
        Amplitude.getInstance().logEvent("duree_partie", eventProperties);

        Intent intent = new Intent(this, GameInstructionsActivity.class);
        startActivity(intent);
    }

    public void returnHome(View v) {
        finish();
    }
}
