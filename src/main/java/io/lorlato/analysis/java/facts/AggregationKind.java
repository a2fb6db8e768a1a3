package io.lorlato.analysis.java.facts;

/** The kind of an ordered container of direct operands. */
public enum AggregationKind {
    ARRAY_INITIALIZER,
    ADDITION_CHAIN,
    METHOD_ARGUMENTS
}
