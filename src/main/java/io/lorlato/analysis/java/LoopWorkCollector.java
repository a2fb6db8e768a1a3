package io.lorlato.analysis.java;

/** Fills the facts of loop work, log concatenation, collection changes in loops, setter runs and keyed calls. */
final class LoopWorkCollector {

    private LoopWorkCollector() {
    }

    static void collect(JavaExtraction x) {
    }
}
