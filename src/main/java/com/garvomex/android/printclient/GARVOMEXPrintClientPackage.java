/*
 * Lets React Native load the print client: each createNativeModules call wraps the app's React
 * context in one new print client module, and createViewManagers offers no views, so the package
 * adds native methods and no UI.
 */
package com.garvomex.android.printclient;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers GARVOMEXPrintClientModule with React Native; an app adds it to its package list.
 */
public class GARVOMEXPrintClientPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new GARVOMEXPrintClientModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
