// Stand-in for Firebase Cloud Messaging (stubs/), which no registry here serves: only the members
// that the app calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
  void onComplete(Task<T> task);
}
