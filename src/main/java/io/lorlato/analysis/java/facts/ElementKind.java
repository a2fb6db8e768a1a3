package io.lorlato.analysis.java.facts;

/** What an operand or element expression is. */
public enum ElementKind {
    LITERAL,
    NULL_LITERAL,
    VARIABLE_READ,
    OPERATOR,
    CONDITIONAL,
    METHOD_CALL,
    OBJECT_CREATION,
    ARRAY_ACCESS,
    CAST,
    OTHER
}
