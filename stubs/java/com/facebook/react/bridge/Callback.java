/*
 * Stand-in for React Native's Android library (react-android is not served here): a JavaScript
 * function that a module calls back with its results.
 */
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
