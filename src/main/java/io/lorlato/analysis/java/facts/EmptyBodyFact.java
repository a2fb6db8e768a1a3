package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** An if, for or while whose body is a bare semicolon. */
public record EmptyBodyFact(String statement, String header, SourceRange semicolon, String following, SourceRange followingRange,
        SourceRange range, String memberSignature) {
}
