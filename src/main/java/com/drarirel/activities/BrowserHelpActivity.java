/*
 * Help screen that shows the browser_help text in WifiHelpActivity's layout.
 */
package com.drarirel.activities;

import com.drarirel.R;

public class BrowserHelpActivity extends WifiHelpActivity {
    @Override
    protected int helpText() {
        return R.string.browser_help;
    }
}
