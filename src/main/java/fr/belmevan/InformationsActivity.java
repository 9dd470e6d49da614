/*
 * Shows an information screen whose buttons close it or open social network links.
 */
package fr.belmevan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informations);
    }

    public void returnHome(View view) {
        finish();
    }

    /**
     * The clicked view's tag must hold the link: it is logged under value to Firebase and
     * Amplitude, then opened with ACTION_VIEW; a view with no tag throws, as does a link no
     * installed app can open.
     */
    public void openSocialNetwork(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("value", view.getTag().toString());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("click_reseau_social", bundle);

        JSONObject obj = new JSONObject();
        try {
            obj.put("value", view.getTag().toString());
        } catch (JSONException e) {
        }

        Amplitude.getInstance().logEvent("click_reseau_social",obj);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(view.getTag().toString())));
    }
}
