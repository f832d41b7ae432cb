/*
 * Hosts SettingsFragment in R.id.content through the platform fragment manager, locks portrait
 * when the portrait_only resource is true, and loads a banner. BrowserMirrorActivity opens it for
 * a result and reapplies the mode to its panels when it closes.
 */
package com.drarirel.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.drarirel.R;

import settings.SettingsFragment;

import helpers.AppActions;

public class SettingsActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content, new SettingsFragment())
                .commit();

        AppActions.loadBanner(this,null);

    }






}
