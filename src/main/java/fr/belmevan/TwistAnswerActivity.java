/*
 * Shows the answer of one twist, taken from MainApp.twists at the index passed in the "twistIndex"
 * extra, and for the "closed" type lets the user award its points. Which section is shown depends
 * on the twist type; for "closed", one tappable row is inflated per TwistResult and tagged with
 * its code. pointOption turns that code into points for a team, records a RoundResult in MainApp
 * and logs the choice. It then clears the task and opens either the end screen or the next
 * question.
 */
package fr.belmevan;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.belmevan.model.RoundResult;
import fr.belmevan.model.Twist;
import fr.belmevan.model.TwistResult;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TwistAnswerActivity extends AppCompatActivity {

  Twist twist;
  Integer twistIndex;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_twist_answer);
    Intent intent = getIntent();
    // Defaults to 0 when the extra is absent, which selects the first twist.
    twistIndex = intent.getIntExtra("twistIndex", 0);
    twist = MainApp.twists.get(twistIndex);
    TextView tvAnswer = findViewById(R.id.title_switch_answer);
    tvAnswer.setText(twist.getAnswers());
    if (twist.getType().equals("closed")) {
      LinearLayout ll = findViewById(R.id.llTwistClosed);
      List<TwistResult> listResult = twist.getResults();
      for (int i = 0; i < listResult.size(); i++) {
        TwistResult tr = listResult.get(i);
        View buttonView = getLayoutInflater().inflate(R.layout.twist_closed_button, null);
        LinearLayout llClosed = buttonView.findViewById(R.id.llPoint);
        TextView tvPoint = buttonView.findViewById(R.id.tvPoint);
        TextView tvTextPoint = buttonView.findViewById(R.id.tvTextPoint);
        // The code point travels in the tag and is read back by the click listener.
        llClosed.setTag(tr.getCodePoint());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 28 above and below each row.
        lp.setMargins(0, 28, 0, 28);
        lp.gravity = Gravity.CENTER;
        // Newlines become <br/> because HTML rendering would otherwise collapse them into spaces.
        tvPoint.setText(Html.fromHtml(tr.getText().replace("\n", "<br/>")));
        tvTextPoint.setText(Html.fromHtml(tr.getTextPoint().replace("\n", "<br/>")));
        llClosed.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            pointOption(view.getTag().toString());
          }
        });
        // Only these three colors have a matching background; any other color keeps the layout's
        // own background.
        if (tr.getColor().equals("#0bbbef")) {
          llClosed.setBackgroundResource(R.drawable.rounded_light_blue_background);
        } else if (tr.getColor().equals("#ff8c00")) {
          llClosed.setBackgroundResource(R.drawable.rounded_orange200_background);
        } else if (tr.getColor().equals("#ff3c00")) {
          llClosed.setBackgroundResource(R.drawable.rounded_red100_background);
        }
        ll.addView(buttonView, lp);
      }
      ll.setVisibility(View.VISIBLE);
    } else if (twist.getType().equals("openFlash")) {
      // The open types only reveal a prepared section, and no rows are built.
      findViewById(R.id.llTwistFlash).setVisibility(View.VISIBLE);
    } else if (twist.getType().equals("openGod")) {
      findViewById(R.id.llTwistGod).setVisibility(View.VISIBLE);
    }
  }

  public void returnQuestion(View view){
    this.finish();
  }

  /**
   * Same as the String overload, for handlers that pass a view whose tag holds the code.
   */
  public void pointOption(View view){
    pointOption(view.getTag().toString());
  }

  public void pointOption(String codePoint){
    Integer score = 0;
    RoundResult rr = new RoundResult();
    rr.setTwistId(twist.getName());
    rr.setQuestionAnswer(twist.getDescription());
    twist.setAlreadyShowed(true);
    // "F" awards team A and "G" team B, and the second character is a digit giving the points, so
    // "F3" adds '3' - '0' = 3. Any other code awards nothing, and score stays 0.
    if(codePoint.startsWith("F")){
      Integer points = codePoint.charAt(1) - '0';
      MainApp.teamAPts = MainApp.teamAPts + points;
      rr.setPoints(points);
      MainApp.teamARounds.add(rr);
      score = MainApp.teamAPts;
    }
    else if(codePoint.startsWith("G")){
      Integer points = codePoint.charAt(1) - '0';
      MainApp.teamBPts = MainApp.teamBPts + points;
      rr.setPoints(points);
      MainApp.teamBRounds.add(rr);
      score = MainApp.teamBPts;
    }
    // Advanced by 30 whatever the code, even when no team scored.
    MainApp.switch1 = MainApp.switch1 + 30;
    Bundle bundle = new Bundle();
    bundle.putString("item_name", twist.getName());
    bundle.putString("value", codePoint);
    FirebaseAnalytics.getInstance(this).logEvent("reponse_twist", bundle);
    JSONObject resp = new JSONObject();
    try{
      resp.put("item_name", twist.getName());
      resp.put("value", codePoint);
    } catch(JSONException e){

    }
    Amplitude.getInstance().logEvent("reponse_twist", resp);

    // Only the team that just scored is compared. With 21 points and "F3", team A reaches 24,
    // which is at least a gameDuration of 23, so the end screen opens.
    if(score >= MainApp.gameDuration){
      Intent i = new Intent(this, EndGameActivity.class);
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
      this.startActivity(i);
    }
    else{
      Intent i = new Intent(this, ChooseQuestionActivity.class);
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
      this.startActivity(i);
    }
  }
}
