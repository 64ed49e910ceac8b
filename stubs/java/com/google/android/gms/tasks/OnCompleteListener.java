/*
 * Stand-in for Google Play services' tasks (not served here): called once a task ends either way.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
  void onComplete(Task<TResult> task);
}
