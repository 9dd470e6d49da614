package fr.belmevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.belmevan.commons.Tracking;
import fr.belmevan.model.RoundResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a question's answer the way HintActivity shows a hint, then the players give the team in
 * turn 0 to 8 points and the turn passes to the other team.
 */
public class AnswerActivity extends HintActivity {

    {
        layout = R.layout.activity_answer;
        displayEvent = Tracking.TYPES.AFFICHAGE_REPONSE;
    }

    /**
     * The tapped view's tag holds the points. Next comes the end of the game when the team reached
     * the target, a twist when both scores together reached switch1, else the next question.
     */
    public void givePoints(View view) {
        int points = Integer.parseInt(view.getTag().toString());
        RoundResult rr = new RoundResult();
        rr.setQuestionAnswer(questionId);
        rr.setPoints(points);
        int score;
        if (MainApp.teamTurn.equals("A")) {
            MainApp.teamARounds.add(rr);
            MainApp.teamAPts = MainApp.teamAPts + points;
            score = MainApp.teamAPts;
            MainApp.teamTurn = "B";
        } else {
            MainApp.teamBRounds.add(rr);
            MainApp.teamBPts = MainApp.teamBPts + points;
            score = MainApp.teamBPts;
            MainApp.teamTurn = "A";
        }

        Bundle bundle = new Bundle();
        bundle.putString("item_name", questionId);
        bundle.putInt("value", points);
        FirebaseAnalytics.getInstance(this).logEvent(Tracking.TYPES.QUESTIONS_POINTS, bundle);
        JSONObject resp = new JSONObject();
        try {
            resp.put("item_name", questionId);
            resp.put("value", points);
        } catch (JSONException e) {
        }
        Amplitude.getInstance().logEvent(Tracking.TYPES.QUESTIONS_POINTS, resp);

        Class<?> next = ChooseQuestionActivity.class;
        if (score >= MainApp.gameDuration) {
            next = EndGameActivity.class;
        } else if (MainApp.teamAPts + MainApp.teamBPts >= MainApp.switch1) {
            next = TwistQuestionActivity.class;
        }
        Intent i = new Intent(this, next);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
