package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** An instance field written while a shared component handles a request. */
public record FieldWriteFact(String component, String field, String fieldType, String declaringType, SourceRange range,
        SourceRange fieldRange, String memberSignature) {
}
