/*
 * Stand-in for React Native's Android library (react-android is not served here): the base of the
 * app's native modules, holding the context they were created with.
 */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() { return reactContext; }

  protected final Activity getCurrentActivity() { return reactContext.getCurrentActivity(); }
}
