package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A catch block with no statement and no comment. */
public record EmptyCatchFact(List<String> exceptionTypes, String variable, SourceRange body, boolean closeOnly, SourceRange range,
        String memberSignature) {
}
