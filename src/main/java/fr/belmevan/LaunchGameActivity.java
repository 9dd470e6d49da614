/*
 * Starts a game round by showing one randomly chosen rule for deciding who plays first, then
 * records the team picked by the tapped button and the started state in MainApp before opening the
 * question list. The rule texts are HTML fragments rendered with Html.fromHtml, so the highlighted
 * middle part appears larger and in the accent color.
 */
package fr.belmevan;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class LaunchGameActivity extends AppCompatActivity {

    /**
     * Built once per activity instance, when the field is initialized before onCreate.
     */
    Map<String, String> linksMap = createMap();

    /**
     * Keys must run from START1 to START15 with no gaps, because onCreate builds the key from a
     * random number between 1 and the map size; a new text needs the next number, START16.
     */
    private static Map<String, String> createMap() {
        Map<String, String> myMap = new HashMap<>();
        myMap.put("START1", "Le vainqueur<br/><big><font color='#F2C01A'>d’un bras de fer,<br/>" +
                "avec la main gauche,</font></big><br/>démarrera la partie.");

        myMap.put("START2", "L’équipe avec<br/><big><font color='#F2C01A'>le joueur ayant<br/>le plus " +
                "petit cul</font></big><br/>peut débuter la partie.");

        myMap.put("START3", "L’équipe avec<br/><big><font color='#F2C01A'>le plus de cheveux<br/>en volume</font>" +
                "</big><br/>démarre la partie.");

        myMap.put("START4", "Celui ou celle<br/><big><font color='#F2C01A'>qui restera le plus longtemps<br/>" +
                "sans cligner des yeux</font></big><br/>pourra démarrer la partie.");

        myMap.put("START5", "Celui ou celle<br/><big><font color='#F2C01A'>qui imite le mieux<br/>" +
                "le perroquet</font></big><br/>débutera la partie.");

        myMap.put("START6", "L’équipe avec<br/><big><font color='#F2C01A'>le joueur ayant le moins<br/>" +
                "d’amis sur Facebook</font></big><br/>peut démarrer la partie.");

        myMap.put("START7", "Celui ou celle<br/><big><font color='#F2C01A'>qui tient le son OOOOH<br/>" +
                "le plus longtemps, en une respiration,</font></big><br/>démarrera la partie.");

        myMap.put("START8", "Le joueur ayant<br/><big><font color='#F2C01A'>habité le plus longtemps<br/>" +
                "chez ses parents</font></big><br/>démarre la partie.");

        myMap.put("START9", "Celui qui<br/><big><font color='#F2C01A'>possède le plus de<br/>" +
                "chaises chez lui</font></big><br/>démarre la partie.");

        myMap.put("START10", "C’est le<br/><big><font color='#F2C01A'>propriétaire de<br/>" +
                "ce téléphone qui</font></big><br/>démarre la partie.");

        myMap.put("START11", "Le joueur qui<br/><big><font color='#F2C01A'>a bu de l’alcool<br/>" +
                "le plus récemment</font></big><br/>débutera la partie.");

        myMap.put("START12", "Celui qui<br/><big><font color='#F2C01A'>a donné son sang<br/>" +
                "le plus récemment</font></big><br/>démarre la partie.");

        myMap.put("START13", "Le dernier<br/><big><font color='#F2C01A'>à être allé<br/>" +
                "au ciné</font></big><br/>débutera la partie.");

        myMap.put("START14", "Celui ou celle<br/><big><font color='#F2C01A'>qui s’est couché(e)<br/>" +
                "le plus tard hier soir</font></big><br/>démarrera la partie.");

        myMap.put("START15", "Le joueur avec<br/><big><font color='#F2C01A'>le code CB à 4 chiffres<br/>" +
                "ayant le nombre le plus élevé</font></big><br/>pourra démarrer la partie.");

        return myMap;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        TextView tvLink = findViewById(R.id.tvTeamStart);
        Random rand = new Random();

        // With 15 entries nextInt gives 0 to 14, so the shifted value runs from 1 to 15 and always
        // names an existing key.
        int randomNum = rand.nextInt(linksMap.size()) + 1;

        tvLink.setText(Html.fromHtml(linksMap.get("START" + randomNum)));
    }

    public void setTeam(View view) {

        // The tag of the tapped button is cast to String, so each team button must carry a String
        // tag; the team and the STARTED state go into MainApp's static fields.
        MainApp.teamTurn = (String) view.getTag();
        MainApp.gameState = "STARTED";

        Intent intentList = new Intent(LaunchGameActivity.this, ChooseQuestionActivity.class);
        // This screen is not finished, so it stays on the back stack under the question list.
        startActivity(intentList);
    }

    public void returnHome(View view) {
        finish();
    }
}
