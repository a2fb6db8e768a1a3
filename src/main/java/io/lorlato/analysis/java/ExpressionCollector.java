package io.lorlato.analysis.java;

/** Fills the facts of the ExpressionKind patterns and int products (patterns: expressions, multiplications). */
final class ExpressionCollector {

    private ExpressionCollector() {
    }

    static void collect(JavaExtraction x) {
    }
}
