package io.lorlato.analysis.java;

/** Fills the facts of where request data flows: SQL, sinks, deserialization, data access (security). */
final class TaintCollector {

    private TaintCollector() {
    }

    static void collect(JavaExtraction x) {
    }
}
