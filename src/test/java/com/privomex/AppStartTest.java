/*
 * Checks that Robolectric starts the app as MainApplication and that its React host lists exactly
 * the four packages in their set order, compared by simple class name.
 */
package com.privomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.facebook.react.ReactPackage;
import com.privomex.stubs.JavaScriptSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void runningAppListsEveryPackage() throws Exception {
        // Checked first because JavaScriptSide casts the application to ReactApplication, which a
        // plain Application would fail with a less clear error.
        assertEquals(MainApplication.class, RuntimeEnvironment.getApplication().getClass());
        List<String> names = new ArrayList<>();
        for (ReactPackage reactPackage : new JavaScriptSide().packages()) {
            names.add(reactPackage.getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("MainReactPackage", "WelveVanPlayerPackage", "AppConfigPackage",
                "LocalNotificationsPackage"), names);
    }
}
