package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A setter call statement in a run of statements. */
public record SetterCallFact(String runId, int statementIndex, String receiverIdentity, String receiverDisplay, String methodName,
        OperandFact argument, String property, String getterName, String sourceIdentity, String sourceDisplay,
        String matchingGetter, SourceRange range, String memberSignature) {
}
