/*
 * Reports assignments used as conditions, filtered by the kind of the assigned value against the
 * "values" parameter. An assignment is skipped when both sides read a variable of the same name
 * but differ in text. Each finding carries a shortened condition and value as evidence, while the
 * anchor is built from the full condition text.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.ElementKind;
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

/**
 * {@code java.condition.assignment} — Zuweisung als Bedingung von if, while,
 * do, for oder ?: Verglichen werden sollte, nicht zugewiesen
 * ({@code if (show = true)}, {@code if (debug = false)}, {@code while (flag = true)}).
 */
public final class AssignmentConditionDetector implements Detector {

    public static final String ID = "java.condition.assignment";

    private static final List<String> VALUES = List.of("LITERAL", "VARIABLE", "OTHER");

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "An assignment used as the condition of if, while, do, for or ?: "
                    + "(if (flag = true)), where a comparison was meant.",
            List.of("java.ast.expressions.v1"),
            List.of(ParameterSpec.enumList("values", List.of("LITERAL", "VARIABLE"), VALUES,
                    "Which assigned values to report: literals, variables, or anything else (calls, operators).")),
            List.of("condition", "variable", "value", "statement"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    /**
     * Example: a method call on the right is neither a literal nor a variable read, so it maps to
     * OTHER and is reported only if OTHER is enabled, since the default list holds LITERAL and
     * VARIABLE.
     */
    static String valueKind(ElementKind kind) {
        return kind == ElementKind.LITERAL ? "LITERAL"
                : kind == ElementKind.VARIABLE_READ ? "VARIABLE" : "OTHER";
    }

    // Gleichnamige Variablen mit unterschiedlichem Text (etwa this.x = x)
    // werden nicht gemeldet.
    static boolean sameName(ExpressionFact e) {
        // Both sides must be variable reads; for this.x = x the names are both "x" and the texts
        // differ, so the result is true and the assignment is skipped, while x = x has equal texts
        // and is still reported.
        if (e.left().read() == null || e.right().read() == null) {
            return false;
        }
        return e.left().read().name().equals(e.right().read().name())
                && !e.left().text().equals(e.right().text());
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params,
            FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        // The parameter is read once, before the loop.
        List<String> values = params.getEnumList("values");
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (ExpressionFact e : facts.patterns().expressions()) {
            if (cancel.shouldStop()) {
                return;
            }
            if (e.kind() != ExpressionKind.ASSIGNMENT_CONDITION
                    || !values.contains(valueKind(e.right().kind()))) {
                continue;
            }
            if (sameName(e)) {
                continue;
            }
            // The condition is rebuilt with single spaces around "=", and the same string is used
            // in full for the anchor key.
            String condition = e.left().text() + " = " + e.right().text();
            Map<String, Object> ev = new LinkedHashMap<>();
            // Longer texts are cut to 120 characters and followed by an ellipsis, so the evidence
            // can be up to 121 characters long.
            ev.put("condition", condition.length() > 120
                    ? condition.substring(0, 120) + "…" : condition);
            ev.put("variable", e.left().text());
            // The value is cut the same way at 80 characters.
            ev.put("value", e.right().text().length() > 80
                    ? e.right().text().substring(0, 80) + "…" : e.right().text());
            ev.put("statement", e.context());
            // Quality is judged from the assigned variable, not from the value.
            sink.finding(PatternSupport.finding(e.memberSignature(),
                    e.memberSignature() + "/assignment-condition@" + e.range().startOffset,
                    e.range(), e.range(), List.of(), ev,
                    PatternSupport.quality(facts, e.left()),
                    "ASSIGNMENT_CONDITION",
                    anchors.of(e.memberSignature() + "|" + condition)));
        }
    }
}
