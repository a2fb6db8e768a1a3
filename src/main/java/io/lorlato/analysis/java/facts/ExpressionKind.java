/*
 * Fixed set of expression-pattern labels with no fields or behavior; inserting a constant shifts
 * the ordinals of later ones.
 */
package io.lorlato.analysis.java.facts;

/** The expression patterns the extractor records. */
public enum ExpressionKind {
    ASSIGNMENT_CONDITION,
    IDENTICAL_OPERANDS,
    NULL_CHECK_DEREFERENCE,
    ODD_CHECK,
    RANDOM_INT_CAST,
    INTEGER_DIVISION,
    REFERENCE_COMPARISON,
    ARRAY_TO_STRING,
    DATE_FIELD_OFFSET,
    STRING_CONCAT_IN_LOOP
}
