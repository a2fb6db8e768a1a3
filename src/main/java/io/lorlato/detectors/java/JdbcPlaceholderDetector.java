/*
 * Checks JDBC parameter bindings against the placeholder count of constant SQL strings, one
 * statement fact at a time. Statements with run-time SQL, named parameters or run-time indices
 * produce notes instead of findings, while statements with no variable identity or no
 * literal-index binding are passed over silently. For the rest, bindings are matched to the
 * statement by enclosing member and receiver identity. A finding lists bound indices outside
 * 1..placeholderCount and, when enabled, placeholders that no binding covers.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.ParameterBindingFact;
import io.lorlato.analysis.java.facts.SqlStatementFact;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Location;
import io.lorlato.rules.catalog.SemVer;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Proves JDBC placeholder/binding mismatches only for constant SQL and simple statement variables. */
public final class JdbcPlaceholderDetector implements Detector {

    public static final String ID = "java.jdbc.placeholder-binding";
    public static final String CAPABILITY = "java.jdbc.prepared-statement.v1";

    /**
     * Built directly rather than through PatternSupport.descriptor, with its own version, a single
     * JDBC capability and single-snapshot input.
     */
    private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(
            ID, SemVer.parse("1.0.0"),
            "JDBC parameter indices that exceed the placeholders of a constant SQL string, or placeholders never bound.",
            List.of(CAPABILITY),
            List.of(ParameterSpec.bool("reportUnboundPlaceholders", true,
                    "Also report placeholders without a binding in the same method.")),
            List.of("sql", "placeholderCount", "boundIndices", "excessIndices", "unboundIndices", "statementVariable"),
            PatternSupport.FACT_MODEL,
            DetectorDescriptor.InputKind.SINGLE_SNAPSHOT, "BUILTIN");

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters parameters,
                        FindingSink sink, CancelToken cancelToken) {
        JavaFileFacts facts = input.facts();
        boolean reportUnbound = parameters.getBoolean("reportUnboundPlaceholders");
        for (SqlStatementFact statement : facts.sqlStatements()) {
            if (cancelToken.shouldStop()) {
                return;
            }
            // A null SQL text marks SQL that is not a constant, so no placeholder count can be
            // trusted.
            if (statement.sql() == null) {
                sink.note("SQL_NOT_CONSTANT",
                        "SQL text is built at run time; not checked",
                        statement.range());
                continue;
            }
            if (statement.namedParameters()) {
                sink.note("SQL_NAMED_PARAMETERS",
                        "named parameters are not supported by this pilot",
                        statement.range());
                continue;
            }
            // Without a variable identity, bindings cannot be tied to this statement.
            if (statement.variableIdentity() == null) {
                continue;
            }
            List<ParameterBindingFact> bindings = new ArrayList<>();
            boolean dynamic = false;
            // Every binding in the file is scanned for each statement. A binding counts only when
            // it is in the same member and on the same receiver, so bindings made in another
            // method are ignored.
            for (ParameterBindingFact binding : facts.parameterBindings()) {
                if (!binding.memberSignature().equals(statement.memberSignature())
                        || !statement.variableIdentity().equals(binding.receiverIdentity())) {
                    continue;
                }
                // One run-time index makes the bound set incomplete, so the whole statement is
                // noted instead of checked.
                if (binding.index() == null) {
                    dynamic = true;
                    continue;
                }
                bindings.add(binding);
            }
            if (dynamic) {
                sink.note("SQL_DYNAMIC_INDEX",
                        "parameter index computed at run time; statement not checked",
                        statement.range());
                continue;
            }
            // A statement with no literal bindings yields nothing, not even unbound-placeholder
            // reports.
            if (bindings.isEmpty()) {
                continue;
            }
            // The TreeSet drops repeated indices and keeps boundIndices in ascending order.
            TreeSet<Integer> bound = new TreeSet<>();
            bindings.forEach(b -> bound.add(b.index()));
            List<Integer> excess = new ArrayList<>();
            for (Integer index : bound) {
                // JDBC indices start at 1. For placeholderCount 2 and bound {0, 1, 3}, excess is
                // [0, 3] and missing is [2].
                if (index > statement.placeholderCount() || index < 1) {
                    excess.add(index);
                }
            }
            List<Integer> missing = new ArrayList<>();
            if (reportUnbound) {
                for (int i = 1; i <= statement.placeholderCount(); i++) {
                    if (!bound.contains(i)) {
                        missing.add(i);
                    }
                }
            }
            if (excess.isEmpty() && missing.isEmpty()) {
                continue;
            }
            // The primary location is the first binding, in fact order, with an excess index. When
            // only unbound placeholders are reported this is null, and the statement's range is
            // used instead.
            ParameterBindingFact primaryBinding = bindings.stream()
                    .filter(b -> excess.contains(b.index()))
                    .findFirst().orElse(null);
            Map<String, Object> evidence = new LinkedHashMap<>();
            // SQL longer than 200 characters is cut, with an ellipsis, in the evidence only.
            evidence.put("sql", statement.sql().length() > 200
                    ? statement.sql().substring(0, 200) + "…" : statement.sql());
            evidence.put("placeholderCount", statement.placeholderCount());
            evidence.put("boundIndices", new ArrayList<>(bound));
            evidence.put("excessIndices", excess);
            evidence.put("unboundIndices", missing);
            evidence.put("statementVariable", statement.variableDisplay());
            List<Location> related = new ArrayList<>();
            related.add(new Location(facts.path(), statement.range(), null,
                    "RELATED", "CURRENT", "statement prepared here"));
            // Quality is always RESOLVED here. The anchor includes the bound set's text, such as
            // [1, 3], so it changes whenever the bound indices change.
            sink.finding(new DetectorFinding(
                    statement.memberSignature() + "/sql@" + statement.range().startOffset,
                    statement.memberSignature(),
                    statement.range(),
                    primaryBinding != null ? primaryBinding.range() : statement.range(),
                    null, List.of(), related, evidence,
                    AnalysisQuality.RESOLVED, "JDBC_PLACEHOLDER",
                    statement.memberSignature() + "|" + statement.variableDisplay()
                            + "|" + statement.placeholderCount() + "|" + bound));
        }
    }
}
