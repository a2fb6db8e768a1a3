package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A branch of an if chain whose statements repeat an earlier branch. */
public record IdenticalBranchesFact(int first, int second, int branches, int statements, boolean allIdentical, boolean onlyJumps,
        SourceRange range, SourceRange firstRange, SourceRange secondRange, String memberSignature) {
}
