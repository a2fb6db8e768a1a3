package io.lorlato.analysis.java.facts;

/** The kind of a loop statement. */
public enum LoopKind {
    FOR,
    FOR_EACH,
    WHILE,
    DO
}
