package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A return, throw, break or continue that leaves a finally block. */
public record FinallyJumpFact(String statement, boolean inCatch, boolean conditional, boolean addsSuppressed, SourceRange range,
        SourceRange finallyRange, String memberSignature) {
}
