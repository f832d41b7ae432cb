/*
 * Help screen that shows the slow_help text in WifiHelpActivity's layout.
 */
package com.drarirel.activities;

import com.drarirel.R;

public class SlowHelpActivity extends WifiHelpActivity {
    @Override
    protected int helpText() {
        return R.string.slow_help;
    }
}
