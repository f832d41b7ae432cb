/*
 * Shows a screen whose button opens the system cast settings, with a toolbar back arrow that
 * finishes the activity. Opening first logs an event and then starts
 * Settings.ACTION_CAST_SETTINGS. On devices with no handler for that action the start throws, and
 * a long toast says screen mirroring is unsupported.
 */
package com.drarirel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarirel.R;

import helpers.AppActions;

public class ScreenMirrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_mirror);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button openCastSettingsButton = findViewById(R.id.openCastSettingsButton);
        openCastSettingsButton.setOnClickListener(this::openCastSettings);

        AppActions.loadBanner(this,null);
    }

    /**
     * The log call comes before the start, so every attempt is recorded, including attempts that
     * then fail and show the toast.
     */
    private void openCastSettings(View view) {


        try {
            AppActions.logCastSettingsOpened();
            startActivity(new Intent(Settings.ACTION_CAST_SETTINGS));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),R.string.scren_mirroring_unsupported, Toast.LENGTH_LONG).show();
        }




    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        // Only the home item is handled here; every item still reaches the base class.
        switch(id) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
