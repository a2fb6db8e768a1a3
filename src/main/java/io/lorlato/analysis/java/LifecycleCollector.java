package io.lorlato.analysis.java;

/** Fills the facts of broken lifecycle contracts (patterns: lifecycle). */
final class LifecycleCollector {

    private LifecycleCollector() {
    }

    static void collect(JavaExtraction x) {
    }
}
