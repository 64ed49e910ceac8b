/*
 * Stand-in for React Native's Android library (react-android is not served here): is told of the
 * results that come back to the app's activity.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
