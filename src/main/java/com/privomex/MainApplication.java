/*
 * Gives React Native its host for the app: the packages whose native modules and view managers
 * JavaScript can reach, index as the JS entry module, and developer support turned off.
 */
package com.privomex;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.privomex.appconfig.AppConfigPackage;
import com.privomex.localnotifications.LocalNotificationsPackage;
import com.welvevan.WelveVanPlayerPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // AppStartTest expects exactly these four packages in this order; JavaScriptSide skips
            // MainReactPackage and opens the other three.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new WelveVanPlayerPackage(),
                    new AppConfigPackage(),
                    new LocalNotificationsPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
