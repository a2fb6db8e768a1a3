package io.lorlato.analysis.java;

/** Fills the facts of array initializers, aggregations, prepared SQL statements and parameter bindings. */
final class ContainerCollector {

    private ContainerCollector() {
    }

    static void collect(JavaExtraction x) {
    }
}
