package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

/** if (f == null) { synchronized { if (f == null) f = ...; } } on a field. */
public record DoubleCheckedLockingFact(String field, String fieldType, boolean volatileField, boolean resolved, SourceRange range,
        SourceRange innerCheck, SourceRange assignment, String memberSignature) {
}
