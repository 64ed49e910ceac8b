/*
 * Stand-in for React Native's Android library (react-android is not served here): the promise that a
 * module settles for the JavaScript caller.
 */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable cause);
}
