/*
 * Shows the biography layout; returnHome finishes this screen, so the player goes back to
 * whichever screen opened it.
 */
package fr.belmevan;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class BiographyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biography);
    }

    public void returnHome(View view) {
        finish();
    }
}
