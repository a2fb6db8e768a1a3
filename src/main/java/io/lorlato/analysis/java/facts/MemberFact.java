package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A method, constructor or field and its range. */
public record MemberFact(String signature, SourceRange range) {
}
