/*
 * Stand-in for React Native's Android library (react-android is not served here): the host that
 * starts the instance once: one context, with every module of the app's packages registered by
 * its JavaScript name.
 */
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) { this.application = application; }

  protected abstract List<ReactPackage> getPackages();

  public synchronized ReactApplicationContext getReactContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (ReactPackage p : getPackages()) {
        for (NativeModule m : p.createNativeModules(reactContext)) reactContext.registerNativeModule(m);
      }
    }
    return reactContext;
  }
}
