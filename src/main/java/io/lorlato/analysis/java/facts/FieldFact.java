package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** A field declaration. */
public record FieldFact(String name, String typeName, String declaringType, boolean isStatic, SourceRange range) {
}
