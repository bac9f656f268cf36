/*
 * Base activity that passes every activity result to Gamebase after the normal AppCompat handling.
 */
package com.cyvevia.google;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.pridalio.android.gamebase.Gamebase;

public class GamebaseActivity extends AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs after super, so framework dispatch completes first.
        Gamebase.onActivityResult(requestCode, resultCode, data);
    }
}
