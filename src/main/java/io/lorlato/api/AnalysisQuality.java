package io.lorlato.api;

/** How well a fact is backed, from best to worst. */
public enum AnalysisQuality {
    RESOLVED,
    RECOVERED,
    SYNTAX_ONLY;

    /** The worse of the two. */
    public static AnalysisQuality worst(AnalysisQuality a, AnalysisQuality b) {
        return a.ordinal() >= b.ordinal() ? a : b;
    }

    /** Whether this quality is at least as good as {@code minimum}. */
    public boolean satisfies(AnalysisQuality minimum) {
        return ordinal() <= minimum.ordinal();
    }
}
