/*
 * Stand-in for React Native's Android library (react-android is not served here): a module that
 * JavaScript reaches by its name.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
