package io.lorlato.analysis.java.facts;

import io.lorlato.api.SourceRange;

import java.util.List;

/** A group of case labels of a classic switch and its statements. */
public record CaseGroupFact(String labels, SourceRange labelRange, boolean empty, boolean fallsThrough, boolean commentBeforeNext,
        List<String> assigns, List<String> writesBeforeRead) {
}
