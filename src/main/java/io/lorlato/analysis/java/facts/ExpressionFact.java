package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** An expression pattern; what left, right, operator, context and contextType hold depends on the kind. */
public record ExpressionFact(ExpressionKind kind, OperandFact left, OperandFact right, String operator, String context,
        String contextType, LoopContext loop, SourceRange range, String memberSignature) {
}
