/*
 * Shows an about screen with the app's version name and a toolbar with an up button, and locks to
 * portrait when the portrait_only resource flag is true.
 */
package com.drarirel.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarirel.R;

import helpers.AppInfo;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Force portrait orientation when the resource flag is set
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        TextView appVersionName = findViewById(R.id.app_version_name);
        // The label is found without a null check, so the about layout must contain
        // app_version_name.
        appVersionName.setText(AppInfo.getVersionName(AboutActivity.this));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, and any exception here is swallowed, so the screen
        // still opens without the up arrow instead of crashing.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ignored) {
        }
    }
}
