/*
 * Reports expressions recorded as IDENTICAL_OPERANDS, where the same operand stands on both sides
 * of an operator or of equals(). analyze maps each operator to a category with category() and
 * keeps only the categories enabled by the operators parameter. It requires both operands to pass
 * PatternSupport.evaluableTwice under the allowGetterCalls setting. When ignoreFloatingOperands is
 * on, it also drops floating-point comparisons and arithmetic. The evidence rebuilds the
 * expression text, using group() to keep compound operands readable.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.ElementKind;
import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.OperandFact;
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
 * The same side-effect-free operand on both sides of an operator that needs two different
 * values: comparisons, logical and bitwise operators, {@code -}, {@code /}, {@code %}, and
 * {@code equals()}.
 */
public final class IdenticalOperandsDetector implements Detector {

    public static final String ID = "java.expression.identical-operands";

    private static final List<String> CATEGORIES = List.of(
        "COMPARISON", "LOGICAL", "BITWISE", "ARITHMETIC", "EQUALS_CALL");
    /**
     * Type names that mark an operand as floating point; only the left operand's type is looked up
     * here.
     */
    private static final Set<String> FLOATING = Set.of(
        "float", "double", "java.lang.Float", "java.lang.Double");

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
        ID,
        "The same side-effect-free operand on both sides of a comparison, logical, bitwise "
            + "or subtracting operator, or of equals().",
        List.of("java.ast.expressions.v1"),
        List.of(
            ParameterSpec.enumList(
                "operators", CATEGORIES, CATEGORIES,
                "Operator categories to report."),
            ParameterSpec.bool(
                "allowGetterCalls", true,
                "Treat operands calling getters and pure library methods as evaluable twice."),
            ParameterSpec.bool(
                "ignoreFloatingOperands", true,
                "Skip comparisons and arithmetic on float/double operands "
                    + "(x != x tests NaN, x - x and (x-x)/(x-x) produce NaN).")),
        List.of("operator", "operand", "expression", "category"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    /**
     * Operators not listed fall to EQUALS_CALL, so any fact whose operator is not one of these
     * symbols is treated as an equals() call.
     */
    static String category(String operator) {
        return switch (operator) {
            case "==", "!=", "<", ">", "<=", ">=" -> "COMPARISON";
            case "&&", "||" -> "LOGICAL";
            case "&", "|", "^" -> "BITWISE";
            case "-", "/", "%" -> "ARITHMETIC";
            default -> "EQUALS_CALL";
        };
    }

    /**
     * Wraps operator and conditional operands in parentheses so the rebuilt expression keeps its
     * grouping, e.g. a + b on both sides of - becomes "(a + b) - (a + b)".
     */
    static String group(OperandFact o) {
        return o.kind() == ElementKind.OPERATOR || o.kind() == ElementKind.CONDITIONAL
            ? "(" + o.text() + ")" : o.text();
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink,
                        CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        List<String> categories = params.getEnumList("operators");
        boolean getters = params.getBoolean("allowGetterCalls");
        boolean floating = params.getBoolean("ignoreFloatingOperands");
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (ExpressionFact e : facts.patterns().expressions()) {
            if (cancel.shouldStop()) {
                return;
            }
            if (e.kind() != ExpressionKind.IDENTICAL_OPERANDS) {
                continue;
            }
            String category = category(e.operator());
            // Both operands must pass evaluableTwice; with getters true, getter calls and pure
            // library calls are allowed there too.
            if (!categories.contains(category)
                || !PatternSupport.evaluableTwice(e.left(), getters)
                || !PatternSupport.evaluableTwice(e.right(), getters)) {
                continue;
            }
            // x != x and x - x mean something for NaN, so floating comparisons and arithmetic are
            // dropped when requested. String.valueOf turns a null type into "null", which matches
            // no floating name.
            if (floating && (category.equals("COMPARISON") || category.equals("ARITHMETIC"))
                && FLOATING.contains(String.valueOf(e.left().typeName()))) {
                continue;
            }
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("operator", e.operator());
            ev.put("operand", e.left().text());
            // equals() operands are joined without group(), while operator expressions wrap
            // compound operands.
            ev.put("expression", category.equals("EQUALS_CALL") ? e.left().text() + " "
                + e.operator() + " " + e.right().text()
                : group(e.left()) + " " + e.operator() + " " + group(e.right()));
            ev.put("category", category);
            // The key uses the expression's start offset; the right operand's range is passed
            // alongside the whole expression, with the left operand attached as the related "first
            // operand" location.
            sink.finding(PatternSupport.finding(
                e.memberSignature(),
                e.memberSignature() + "/identical@" + e.range().startOffset,
                e.range(), e.right().range(),
                List.of(PatternSupport.related(facts, e.left().range(), "first operand")),
                ev, PatternSupport.quality(facts, e.left(), e.right()), "IDENTICAL_OPERANDS",
                anchors.of(e.memberSignature() + "|" + e.operator() + "|" + e.left().text())));
        }
    }
}
