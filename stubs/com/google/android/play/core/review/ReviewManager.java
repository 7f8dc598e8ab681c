// Stand-in for Play in-app review: the served library can only bind to the Play Store, absent here.
// A review flow is granted and its launch logged; no review screen is shown.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "review flow launched on " + activity.getClass().getSimpleName());
        return Tasks.forResult(null);
    }
}
