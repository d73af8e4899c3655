/* Stand-in for Play Core's OnSuccessListener (see Task). */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
