/*
 * Stand-in for Google Play services' tasks (not served here): the outcome of work that has
 * already ended, with a result or a failure, handed to each listener as it is added.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {
  private final TResult result;
  private final Exception failure;

  private Task(TResult result, Exception failure) {
    this.result = result;
    this.failure = failure;
  }

  public static <T> Task<T> succeeded(T result) { return new Task<>(result, null); }

  public static <T> Task<T> failed(Exception failure) { return new Task<>(null, failure); }

  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    if (failure == null) listener.onSuccess(result);
    return this;
  }

  public Task<TResult> addOnFailureListener(OnFailureListener listener) {
    if (failure != null) listener.onFailure(failure);
    return this;
  }

  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    listener.onComplete(this);
    return this;
  }
}
