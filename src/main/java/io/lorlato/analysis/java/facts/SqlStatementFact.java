package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A prepared JDBC statement held in a local variable. */
public record SqlStatementFact(String sql, boolean namedParameters, int placeholderCount, String variableIdentity,
        String variableDisplay, SourceRange range, String memberSignature) {
}
