package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** An expression operand: text, kind, range, static type (qualified), compile-time constant, purity, and the variable read it is. */
public record OperandFact(String text, ElementKind kind, SourceRange range, String typeName, boolean constant, Object constantValue,
        Purity purity, SymbolRead read) {
}
