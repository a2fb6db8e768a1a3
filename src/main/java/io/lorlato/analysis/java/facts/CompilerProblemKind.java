package io.lorlato.analysis.java.facts;

/** JDT flow-analysis problems, mapped from its problem ids. */
public enum CompilerProblemKind {
    RESOURCE_NEVER_CLOSED,
    RESOURCE_NOT_CLOSED_AT_EXIT,
    RESOURCE_MAY_NOT_BE_CLOSED,
    RESOURCE_MAY_NOT_BE_CLOSED_AT_EXIT,
    NULL_VARIABLE,
    NULL_UNBOXING,
    UNLIKELY_ARGUMENT
}
