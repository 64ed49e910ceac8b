/*
 * Stand-in for React Native's Android library (react-android is not served here): the JavaScript
 * module through which native code sends events to JavaScript listeners.
 */
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
