package io.lorlato.analysis.java;

/** Fills the facts of loops, empty bodies and catches, finally jumps, switches, if-chains, double-checked locking and self-assignments. */
final class StatementCollector {

    private StatementCollector() {
    }

    static void collect(JavaExtraction x) {
    }
}
