// Stand-in for Google Play services (the real client needs the Play services app, which Robolectric has not).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
