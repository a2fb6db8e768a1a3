package io.lorlato.analysis.java;

/** Fills the facts of JDT's flow-analysis problems (patterns: compilerProblems). */
final class FlowProblemCollector {

    private FlowProblemCollector() {
    }

    static void collect(JavaExtraction x) {
    }
}
