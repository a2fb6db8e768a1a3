/*
 * Fixed set of security fact family labels with no fields; consumers compare constants, and
 * reordering changes ordinals.
 */
package io.lorlato.analysis.java.facts;

/** The security fact families. */
public enum SecurityKind {
    SQL,
    FILE_PATH,
    REDIRECT,
    COMMAND,
    HTML_OUTPUT,
    SSRF,
    DESERIALIZATION,
    DATA_ACCESS,
    XML_PARSER,
    WEAK_HASH,
    WEAK_RANDOM,
    CREDENTIAL,
    TRUST_ALL,
    COOKIE,
    SENSITIVE_LOG,
    MYBATIS_SUBSTITUTION
}
