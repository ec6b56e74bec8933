package com.privomex;

import com.facebook.react.ReactActivity;

/**
 * The launcher activity. It hosts the JavaScript app, which registers itself under this name.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "privomex";
    }
}
