package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A classic (colon) switch statement. */
public record SwitchFact(List<CaseGroupFact> groups, SourceRange range, String memberSignature) {
}
