/*
 * Holds the per-file results of Java analysis. The path, source text and quality are fixed at
 * construction, while every fact list starts empty and is handed out by reference, so the filling
 * code appends to it directly. The line index is built once from the source text, and the two
 * lookups scan the member and array lists in insertion order.
 */
package io.lorlato.analysis.java.facts;

import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.LineIndex;
import io.lorlato.api.SourceRange;
import io.lorlato.api.SourceText;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Everything the extractor knows of one file; the lists are filled while it is built. */
public final class JavaFileFacts {

    private final String path;
    private final SourceText source;
    private final LineIndex lines;
    private final AnalysisQuality quality;
    /**
     * Created eagerly with the object, so patterns() never returns null even when no pattern was
     * recorded.
     */
    private final PatternFacts patterns = new PatternFacts();
    /**
     * Returned as the live ArrayList, not a copy: additions through members() change this object,
     * and member() sees them at once.
     */
    private final List<MemberFact> members = new ArrayList<>();
    private final List<ArrayInitializerFact> arrays = new ArrayList<>();
    private final List<AggregationFact> aggregations = new ArrayList<>();
    private final List<SqlStatementFact> sqlStatements = new ArrayList<>();
    private final List<ParameterBindingFact> parameterBindings = new ArrayList<>();
    private final List<SecurityFact> security = new ArrayList<>();

    public JavaFileFacts(String path, SourceText source, AnalysisQuality quality) {
        this.path = path;
        this.source = source;
        // Built once here so every offset-to-line conversion for this file uses the same line
        // starts; source must be non-null because text() is called on it.
        this.lines = new LineIndex(source.text());
        this.quality = quality;
    }

    public String path() {
        return path;
    }

    public SourceText source() {
        return source;
    }

    public LineIndex lines() {
        return lines;
    }

    public AnalysisQuality quality() {
        return quality;
    }

    public PatternFacts patterns() {
        return patterns;
    }

    public List<MemberFact> members() {
        return members;
    }

    public List<ArrayInitializerFact> arrays() {
        return arrays;
    }

    public List<AggregationFact> aggregations() {
        return aggregations;
    }

    public List<SqlStatementFact> sqlStatements() {
        return sqlStatements;
    }

    public List<ParameterBindingFact> parameterBindings() {
        return parameterBindings;
    }

    public List<SecurityFact> security() {
        return security;
    }

    /** The method, constructor or field of that signature. */
    public Optional<MemberFact> member(String signature) {
        // Linear scan that returns the first match in insertion order, so if two facts share a
        // signature the later one is never found; no match gives an empty Optional.
        return members.stream().filter(m -> m.signature().equals(signature)).findFirst();
    }

    /** The array initializer of exactly that range. */
    public Optional<ArrayInitializerFact> arrayAt(SourceRange range) {
        // Matches on start and end offsets only, unlike SourceRange.equals, which also compares
        // start line and column; a range that merely overlaps or contains an initializer does not
        // match, and the first exact match wins.
        return arrays.stream()
                .filter(a -> a.range().startOffset == range.startOffset && a.range().endOffset == range.endOffset)
                .findFirst();
    }
}
