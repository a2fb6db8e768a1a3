package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A call of a known pitfall; methodName is "<init>" for a constructor. */
public record InvocationFact(InvocationKind kind, OperandFact receiver, List<OperandFact> arguments, String methodName,
        String declaringType, boolean lastArgumentThrowable, LoopContext loop, SourceRange range, String memberSignature) {
}
