/*
 * Lists one team's recorded rounds. The "team" extra picks the title and the list: "A" selects
 * Flash and teamARounds, and any other value selects God and teamBRounds. Editing is allowed only
 * while the leading score is below MainApp.gameDuration, so a duration of 30 with 28 to 20 allows
 * it, but 30 to 20 does not.
 */
package fr.belmevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class GameHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_history);
        Intent intent = getIntent();
        String team = intent.getStringExtra("team");
        TextView tvGameHistory = findViewById(R.id.tvGameHistory);
        // The "team" extra must be present, because equals is called on it and a null value would
        // throw NullPointerException.
        if (team.equals("A")){
            tvGameHistory.setText("Points Flash");

        } else {
            tvGameHistory.setText("Points God");
        }

        int ptsLeading = Math.max(MainApp.teamAPts, MainApp.teamBPts);
        Boolean canEdit = ptsLeading < MainApp.gameDuration;

        // Null lists are replaced with empty ones so that the adapter always receives a list.
        if (MainApp.teamARounds == null){
            MainApp.teamARounds = new ArrayList<>();
        }
        if (MainApp.teamBRounds == null){
            MainApp.teamBRounds = new ArrayList<>();
        }

        ListView lvRoundResults = findViewById(R.id.lvRoundResults);
        RoundResultAdapter adapter = new RoundResultAdapter(this, team.equals("A")?MainApp.teamARounds: MainApp.teamBRounds, team, canEdit);
        lvRoundResults.setAdapter(adapter);

    }

    public void returnHome(View v) {
        finish();
    }
}
