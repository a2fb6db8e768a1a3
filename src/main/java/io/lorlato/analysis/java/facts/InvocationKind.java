/*
 * Fixed set of call-pattern labels with no fields or behavior; code that switches over them must
 * handle each constant, and inserting one in the middle shifts the ordinals of those after it.
 */
package io.lorlato.analysis.java.facts;

/** The calls with a known pitfall that the extractor records. */
public enum InvocationKind {
    BIG_DECIMAL_DIVIDE,
    BIG_DECIMAL_FROM_DOUBLE,
    BIG_DECIMAL_SET_SCALE,
    DATE_PATTERN,
    DEFAULT_CHARSET,
    EQUALS_CALL,
    FORMAT_CALL,
    RESULT_IGNORED,
    JDBC_INDEX,
    REGEX_LITERAL,
    THROWABLE_NOT_THROWN,
    LOG_CONCATENATION,
    COLLECTION_CHANGED_IN_LOOP,
    QUERY_IN_LOOP,
    REGEX_IN_LOOP,
    FORMATTER_IN_LOOP,
    LINKED_LIST_GET,
    KEY_SET_LOOKUP,
    UNBUFFERED_BYTE_IO,
    LIST_SEARCH_IN_LOOP
}
