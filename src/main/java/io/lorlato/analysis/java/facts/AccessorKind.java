package io.lorlato.analysis.java.facts;

/** Getter or setter. */
public enum AccessorKind {
    GETTER,
    SETTER
}
