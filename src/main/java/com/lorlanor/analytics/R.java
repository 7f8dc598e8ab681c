package com.lorlanor.analytics;

// Minimal R class.
public final class R {
    private R() {}
}
