// Stand-in for Play in-app review (see ReviewManager).
package com.google.android.play.core.review;

public class ReviewInfo {
}
