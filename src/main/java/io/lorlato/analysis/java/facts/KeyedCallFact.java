package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A call statement whose first argument is a constant key. */
public record KeyedCallFact(String blockId, int statementIndex, String methodName, String receiverIdentity, String receiverDisplay,
        String key, SourceRange range, SourceRange keyRange, String memberSignature) {
}
