package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A direct element of an ordered container. */
public record ElementFact(int index, SourceRange range, ElementKind kind, String text, SymbolRead read, boolean malformed) {
}
