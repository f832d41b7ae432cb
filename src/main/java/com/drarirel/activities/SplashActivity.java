/*
 * Changes the base splash screen after it is built: the image's animation is cancelled and the
 * image hidden, and the app title is restyled as bold, uppercase, 20dp lime text.
 */
package com.drarirel.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drarirel.R;
import com.zipoapps.premiumhelper.ui.splash.PHSplashActivity;

public class SplashActivity extends PHSplashActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // These lookups depend on super.onCreate having set a layout with these ids, and
        // getAnimation is used without a null check, so the image needs an animation set by then.
        ImageView image = findViewById(R.id.imageView);

        image.getAnimation().cancel();
        image.setVisibility(View.INVISIBLE);

        TextView appName = findViewById(R.id.pHAppTitle);
        appName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        appName.setAllCaps(true);
        appName.setTypeface(appName.getTypeface(), Typeface.BOLD);
        appName.setTextColor(ContextCompat.getColor(this,R.color.lime_a700));

    }


}
