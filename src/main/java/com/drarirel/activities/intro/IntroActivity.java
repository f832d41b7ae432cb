package com.drarirel.activities.intro;

import com.drarirel.R;
import com.drarirel.activities.WifiHelpActivity;

/** Introduces the ways to mirror; however it is left, it returns RESULT_OK. */
public class IntroActivity extends WifiHelpActivity {
    @Override
    protected int helpText() {
        return R.string.intro_text;
    }

    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }
}
