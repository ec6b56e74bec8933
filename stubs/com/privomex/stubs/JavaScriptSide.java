package com.privomex.stubs;

import android.app.Application;
import android.content.ComponentName;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.welvevan.WelveVanPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for React Native's JavaScript side, whose runtime cannot run on this machine. It is the
 * ReactApplicationContext over the running app: it takes the packages from MainApplication's host
 * as React Native does, keeps their native modules and view managers by name, and records every
 * device event that they emit, in order, as "name" or "name data". Robolectric plays Android: the
 * app's playback service is bound through its bind-service hook to the real service's binder.
 */
public class JavaScriptSide extends ReactApplicationContext {
    public final List<String> events = new ArrayList<>();
    public final List<Object> eventData = new ArrayList<>();
    public final WelveVanPlaybackService playbackService;
    private final List<ReactPackage> packages;
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private final Map<String, ViewManager> viewManagers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public JavaScriptSide() throws Exception {
        super(RuntimeEnvironment.getApplication());
        Application app = RuntimeEnvironment.getApplication();
        playbackService = Robolectric.setupService(WelveVanPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WelveVanPlaybackService.class), playbackService.onBind(null));

        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        packages = (List<ReactPackage>) getPackages.invoke(host);
        for (ReactPackage reactPackage : packages) {
            // React Native's own package hands out its modules one by one through getModule, on its
            // native runtime; only the app's packages are opened here.
            if (reactPackage instanceof MainReactPackage) {
                continue;
            }
            for (NativeModule module : reactPackage.createNativeModules(this)) {
                nativeModules.put(module.getName(), module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(this)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
    }

    public List<ReactPackage> packages() {
        return packages;
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T nativeModule(String name) {
        return (T) nativeModules.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewManager> T viewManager(String name) {
        return (T) viewManagers.get(name);
    }

    /** Every JavaScript module is the event emitter here: each call is one event heard. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    events.add(args[1] == null ? (String) args[0] : args[0] + " " + args[1]);
                    eventData.add(args[1]);
                    return null;
                });
    }
}
