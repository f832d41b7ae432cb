/*
 * Stand-in for the ad/billing library's splash screen: the app title under a pulsing image for a
 * second, then the configured main activity.
 */
package com.zipoapps.premiumhelper.ui.splash;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.app.AppCompatActivity;

import com.zipoapps.premiumhelper.PremiumHelper;
import com.zipoapps.premiumhelper.R;

public class PHSplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ph_splash);
        Animation pulse = new AlphaAnimation(0.3f, 1f);
        pulse.setDuration(500);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        findViewById(R.id.imageView).startAnimation(pulse);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            PremiumHelper.C().startMainActivity(this);
            finish();
        }, 1000);
    }
}
