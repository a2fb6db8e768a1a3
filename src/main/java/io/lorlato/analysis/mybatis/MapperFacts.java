package io.lorlato.analysis.mybatis;

import io.lorlato.api.LineIndex;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.SourceRange;
import io.lorlato.api.SourceText;

import java.util.List;

/** The statements of a MyBatis / iBatis mapper file and the ${x} / $x$ substitutions in their SQL. */
public record MapperFacts(
        String namespace,
        ReviewableFiles.MapperDialect dialect,
        SourceText source,
        LineIndex lines,
        List<Statement> statements,
        List<Substitution> substitutions) {

    /** A select, insert, update, delete (or iBatis statement, procedure) element. */
    public record Statement(String element, String id, SourceRange range) {

        /** The statement named in its namespace: "namespace.id". */
        public String signature(String namespace) {
            return namespace == null || namespace.isEmpty() ? String.valueOf(id) : namespace + "." + id;
        }
    }

    /** PARAMETER: a value pasted in at run time; PROPERTY: defined by an include's property when the mapper loads. */
    public enum Kind {
        PARAMETER,
        PROPERTY
    }

    /** A ${x} or $x$ in the SQL of statement (its index in statements). */
    public record Substitution(String text, String expression, Kind kind, int statement, SourceRange range,
            List<String> loopVariables) {
    }
}
