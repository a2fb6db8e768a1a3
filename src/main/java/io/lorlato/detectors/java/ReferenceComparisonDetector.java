/*
 * Reports == and != between objects of value types, using resolved static types of both operands
 * to choose a type family. The analysis stops before any scan when PatternSupport reports types as
 * unavailable. Each reference-comparison fact then passes, in order, the family filter from the
 * typeFamilies parameter, the both-constants and this exclusions, and the emptyString filter. Only
 * a comparison that passes every step becomes a finding with ordered evidence and a position-based
 * key.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@code ==}/{@code !=} between two objects of value types. Requires resolved static types on both operands, so a
 * syntax-only file yields a LIMITATION instead of findings. Comparisons where both operands are constants, or
 * where either operand is {@code this}, are not reported. A comparison with the empty string literal {@code ""} is
 * routed through the {@code emptyString} parameter (default {@code ANY}, reported like the others).
 */
public final class ReferenceComparisonDetector implements Detector {

    public static final String ID = "java.expression.reference-comparison";

    /**
     * Allowed values of the typeFamilies parameter, whose default enables only BOXED_NUMBER.
     */
    private static final List<String> FAMILIES = List.of("BOXED_NUMBER", "STRING", "BOOLEAN", "BIG_NUMBER");

    private static final Set<String> BOXED = Set.of(
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Short",
            "java.lang.Byte",
            "java.lang.Character",
            "java.lang.Double",
            "java.lang.Float");
    private static final Set<String> BIG = Set.of("java.math.BigDecimal", "java.math.BigInteger");

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
            ID,
            "1.1.0",
            "== or != between two objects of value types (boxed numbers, String, Boolean, BigDecimal/BigInteger).",
            List.of("java.ast.expressions.v1", "java.types.resolved.v1"),
            List.of(
                    ParameterSpec.enumList(
                            "typeFamilies",
                            List.of("BOXED_NUMBER"),
                            FAMILIES,
                            "Which value types to report."),
                    ParameterSpec.enumOf(
                            "emptyString",
                            "ANY",
                            List.of("ANY", "ONLY", "EXCLUDE"),
                            "Comparisons with the empty string literal \"\": reported with the others (ANY), alone"
                                    + " (ONLY) or not (EXCLUDE).")),
            List.of("operator", "left", "right", "leftType", "rightType", "family", "expression"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    /**
     * Maps a pair of operand type names to a family, or null when the pair fits none. Any two
     * boxed types match, so Integer against Long gives BOXED_NUMBER. The big-number case instead
     * needs identical types, so BigDecimal against BigInteger gives null and is never reported.
     */
    static String family(String left, String right) {
        if (BOXED.contains(left) && BOXED.contains(right)) {
            return "BOXED_NUMBER";
        }
        if ("java.lang.String".equals(left) && "java.lang.String".equals(right)) {
            return "STRING";
        }
        if ("java.lang.Boolean".equals(left) && "java.lang.Boolean".equals(right)) {
            return "BOOLEAN";
        }
        if (BIG.contains(left) && left.equals(right)) {
            return "BIG_NUMBER";
        }
        return null;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        if (!PatternSupport.typesAvailable(facts, sink)) {
            return;
        }
        // Parameters are read once before the loop and apply to every comparison in the file.
        List<String> families = params.getEnumList("typeFamilies");
        String emptyString = params.getEnum("emptyString");
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (ExpressionFact e : facts.patterns().expressions()) {
            if (cancel.shouldStop()) {
                return;
            }
            if (e.kind() != ExpressionKind.REFERENCE_COMPARISON) {
                continue;
            }
            // A null family (mixed or unlisted types) and a family not selected in typeFamilies
            // are both skipped.
            String family = family(e.left().typeName(), e.right().typeName());
            if (family == null || !families.contains(family)) {
                continue;
            }
            if (e.left().constant() && e.right().constant()) {
                continue; // both operands are constants
            }
            if (e.left().text().equals("this") || e.right().text().equals("this")) {
                continue; // identity of the current instance
            }
            // Comparing from the "" side means a null literal result simply counts as not empty.
            boolean empty =
                    "".equals(PatternSupport.literal(e.left())) || "".equals(PatternSupport.literal(e.right()));
            // && binds before ||, so ONLY skips non-empty comparisons, EXCLUDE skips empty ones
            // and ANY skips neither. For example, s == "" is reported under ONLY and ANY but
            // skipped under EXCLUDE.
            if (emptyString.equals("ONLY") && !empty || emptyString.equals("EXCLUDE") && empty) {
                continue;
            }
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("operator", e.operator());
            ev.put("left", e.left().text());
            ev.put("right", e.right().text());
            ev.put("leftType", PatternSupport.simple(e.left().typeName()));
            ev.put("rightType", PatternSupport.simple(e.right().typeName()));
            ev.put("family", family);
            // The rebuilt expression text also feeds the anchor key below, so identical
            // comparisons in the same member give anchors.of the same string.
            ev.put("expression", e.left().text() + " " + e.operator() + " " + e.right().text());
            sink.finding(PatternSupport.finding(
                    e.memberSignature(),
                    e.memberSignature() + "/reference-comparison@" + e.range().startOffset,
                    e.range(),
                    e.range(),
                    List.of(),
                    ev,
                    PatternSupport.quality(facts, e.left(), e.right()),
                    "REFERENCE_COMPARISON",
                    anchors.of(e.memberSignature() + "|" + ev.get("expression"))));
        }
    }
}
