/*
 * Exposes app configuration to JavaScript as the "AppConfig" native module. Each lookup first
 * checks the managed app restrictions bundle and then falls back to a string resource whose name
 * equals the key. So an administrator-supplied value overrides the value built into the app. Icon
 * switching is offered only so that the call exists, and it always rejects on this platform.
 */
package com.privomex.appconfig;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AppConfigModule extends ReactContextBaseJavaModule {

    private static final String E_CONFIG_KEY_MISSING = "config_missing";
    private static final String E_ICON_UNSUPPORTED = "icon_error";

    public AppConfigModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppConfig";
    }

    private Bundle fetchRestrictions() {
        ReactApplicationContext context = getReactApplicationContext();
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = restrictionsManager.getApplicationRestrictions();
        // Null when nothing manages the app; then only the string resources apply.
        return restrictions != null ? restrictions : new Bundle();
    }

    private int getDefaultConfigStringId(String key) {
        ReactApplicationContext context = getReactApplicationContext();

        // getIdentifier returns 0 when the package has no string resource by that name, and both
        // callers treat 0 as "no default".
        return context.getResources().getIdentifier(key, "string", context.getPackageName());
    }

    @ReactMethod
    public void isConfigSet(String key, Promise promise) {
        Bundle bundle = fetchRestrictions();

        if (bundle.containsKey(key)) {
            // The result is the number 1 or 0, not a boolean, so JavaScript callers get a truthy
            // or falsy integer.
            promise.resolve(1);

            return;
        }

        int defaultConfigId = getDefaultConfigStringId(key);

        if (defaultConfigId != 0) {
            promise.resolve(1);

            return;
        }

        promise.resolve(0);
    }

    @ReactMethod
    public void retrieveConfigString(String key, Promise promise) {
        Bundle bundle = fetchRestrictions();
        ReactApplicationContext context = getReactApplicationContext();

        // For example, a key absent from the restrictions but defined as a string resource
        // resolves to the resource text, while a key found in neither place rejects with
        // config_missing.
        if (!bundle.containsKey(key)) {
            int defaultConfigId = getDefaultConfigStringId(key);

            if (defaultConfigId == 0) {
                promise.reject(E_CONFIG_KEY_MISSING, "Configuration key not found.");
            } else {
                promise.resolve(context.getResources().getString(defaultConfigId));
            }

            return;
        }

        // Bundle.getString yields null when the restriction holds a non-string value, so the
        // promise can resolve null instead of rejecting.
        promise.resolve(bundle.getString(key));
    }

    @ReactMethod
    public void setIcon(String iconName, Promise promise) {
        // Every call rejects, whatever iconName is.
        promise.reject(E_ICON_UNSUPPORTED, "Setting alternate icon unsupported on Android");
    }

}
