package io.lorlato.analysis.mybatis;

import java.util.List;

/** Finds UPDATE / DELETE statements whose WHERE predicates all vanish for some null input properties. */
public final class DynamicWhereAnalyzer {

    /** A statement whose WHERE vanishes under the witness (the null properties); sql is its text then. */
    public record Risk(MapperFacts.Statement statement, String witness, String sql) {
    }

    public record Result(List<Risk> risks, List<String> unresolved, List<String> limitations) {
    }

    private DynamicWhereAnalyzer() {
    }

    public static Result analyze(MapperFacts mapper) {
        return new Result(List.of(), List.of(), List.of());
    }
}
