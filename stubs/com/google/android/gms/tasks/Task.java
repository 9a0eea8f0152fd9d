// Stand-in for Firebase Cloud Messaging (stubs/), which no registry here serves: only the members
// that the app calls.
package com.google.android.gms.tasks;

/** The outcome of an asynchronous call; the stand-in's tasks are complete when made. */
public class Task<T> {
  private final T result;
  private final Exception exception;

  public Task(T result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public T getResult() {
    return result;
  }

  public Exception getException() {
    return exception;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    listener.onComplete(this);
    return this;
  }
}
