/*
 * Stand-in for React Native's Android library (react-android is not served here): an activity
 * listener that ignores every result until a subclass overrides it.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public class BaseActivityEventListener implements ActivityEventListener {
  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
}
