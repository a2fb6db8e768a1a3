package io.lorlato.analysis.java.facts;

/** The kind of variable a read refers to. */
public enum RefKind {
    LOCAL_VARIABLE,
    PARAMETER,
    INSTANCE_FIELD,
    STATIC_FIELD,
    UNKNOWN
}
