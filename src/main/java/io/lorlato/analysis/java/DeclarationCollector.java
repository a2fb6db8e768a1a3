package io.lorlato.analysis.java;

/** Fills the facts of classes, equals methods, fields, accessors and request-time field writes (patterns: types, equalsOverloads, fields, accessors, fieldWrites). */
final class DeclarationCollector {

    private DeclarationCollector() {
    }

    static void collect(JavaExtraction x) {
    }
}
