/*
 * Stand-in for React Native's Android library (react-android is not served here): makes the values
 * that modules hand to JavaScript.
 */
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() { return new WritableMap(); }
}
