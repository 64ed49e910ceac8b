/*
 * Stand-in for React Native's Android library (react-android is not served here): the application
 * that owns the host.
 */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
