package io.lorlato.analysis.java;

/** Fills the facts of calls with a known pitfall (patterns: invocations). */
final class CallCollector {

    private CallCollector() {
    }

    static void collect(JavaExtraction x) {
    }
}
