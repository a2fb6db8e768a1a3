package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A problem of JDT's flow analysis. */
public record CompilerProblemFact(CompilerProblemKind kind, String message, String subject, String subjectType, String origin,
        String originType, String excuse, SourceRange range, String memberSignature) {
}
