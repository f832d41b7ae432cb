/*
 * Plays the bundled tutorial video from the raw resources, through an android.resource URI, as
 * soon as the activity opens, with a MediaController attached for playback controls. Back closes
 * the controls when they are showing; otherwise it leaves the activity and records the exit.
 */
package com.drarirel.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.drarirel.R;

import helpers.AppActions;

public class TutorialActivity extends AppCompatActivity {


    MediaController mediaController;

    @Override
    public void onBackPressed() {
        if(mediaController.isShowing()) {
            mediaController.hide();
        }
        else {
            super.onBackPressed();
            // Tracked after super.onBackPressed, so an exit is logged only when back actually
            // leaves, not when it just hides the controls.
            AppActions.trackTutorialExit(this);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        VideoView videoView = findViewById(R.id.videoView);

        mediaController = new MediaController(this);
        mediaController.setMediaPlayer(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beta_intro));
        videoView.start();


    }
}
