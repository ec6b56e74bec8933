/*
 * Tests the order in which AppConfigModule looks up a key: the app's managed restrictions first,
 * then string resources, with each answer arriving through a RecordingPromise. isConfigSet
 * resolves 1 or 0. retrieveConfigString resolves a string, or rejects with config_missing. setUp
 * installs three restrictions in Robolectric's RestrictionsManager. The module reads them on every
 * call, as the last lookup test shows by clearing them after the module exists.
 */
package com.privomex.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.privomex.stubs.JavaScriptSide;
import com.privomex.stubs.RecordingPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private AppConfigModule appConfig;

    @Before
    public void setUp() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putString("server_url", "https://managed.example");
        restrictions.putString("app_name", "Managed name");
        // An int restriction: retrieveConfigString resolves no string for it, so value stays null.
        restrictions.putInt("retries", 3);
        RestrictionsManager manager = (RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);
        appConfig = new JavaScriptSide().nativeModule("AppConfig");
    }

    private RecordingPromise isConfigSet(String key) {
        RecordingPromise promise = new RecordingPromise();
        appConfig.isConfigSet(key, promise);
        return promise;
    }

    private RecordingPromise retrieve(String key) {
        RecordingPromise promise = new RecordingPromise();
        appConfig.retrieveConfigString(key, promise);
        return promise;
    }

    @Test
    public void isConfigSetFromRestrictionOrStringResource() {
        // server_url exists only as a restriction, default_notification_channel_id only as a
        // resource, and not_a_key in neither.
        assertEquals(1, isConfigSet("server_url").value);
        assertEquals(1, isConfigSet("default_notification_channel_id").value);
        assertEquals(0, isConfigSet("not_a_key").value);
    }

    @Test
    public void retrieveConfigStringPrefersRestrictionThenResource() {
        assertEquals("https://managed.example", retrieve("server_url").value);
        assertEquals("Managed name", retrieve("app_name").value);
        // No restriction has this key, so "default" comes from the string resource.
        assertEquals("default", retrieve("default_notification_channel_id").value);
        assertNull(retrieve("retries").value);

        // Rejection leaves value null and records config_missing as the code.
        RecordingPromise missing = retrieve("not_a_key");
        assertNull(missing.value);
        assertEquals("config_missing", missing.code);
    }

    @Test
    public void withoutRestrictionsStringResourcesStillApply() {
        RestrictionsManager manager = (RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(null);
        // With restrictions gone, app_name still counts through its string resource, while
        // server_url has no resource and now reads 0 and is rejected.
        assertEquals(1, isConfigSet("app_name").value);
        assertEquals(0, isConfigSet("server_url").value);
        assertEquals("default", retrieve("default_notification_channel_id").value);
        assertEquals("config_missing", retrieve("server_url").code);
    }

    @Test
    public void setIconRejects() {
        RecordingPromise promise = new RecordingPromise();
        appConfig.setIcon("alternate", promise);
        // Only the code is checked; the message is not.
        assertEquals("icon_error", promise.code);
    }
}
