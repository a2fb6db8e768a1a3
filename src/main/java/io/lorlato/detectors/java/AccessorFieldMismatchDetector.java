/*
 * Checks each accessor fact for a getter or setter that uses a field other than the one its
 * property name matches, or for a setter that never uses its parameter. The class fields arrive as
 * "name:type" strings; from them the loop finds the expected field and the declared type of the
 * field actually used. Related names and differing types count as variants and are not reported as
 * a wrong field. Only problems listed in the "problems" parameter become findings, each keyed by
 * member signature, problem and used field.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.AccessorFact;
import io.lorlato.analysis.java.facts.AccessorKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * {@code java.accessor.field-mismatch} — Getter und Setter, die ein anderes
 * Feld verwenden, als ihr Name verspricht ({@code getAge()} liest
 * {@code name}), sowie Setter, die ihren Parameter ignorieren.
 */
public final class AccessorFieldMismatchDetector implements Detector {

    public static final String ID = "java.accessor.field-mismatch";

    private static final List<String> PROBLEMS =
            List.of("RETURNS_OTHER_FIELD", "ASSIGNS_OTHER_FIELD", "IGNORES_PARAMETER");

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "Getters and setters that use a different field than their name "
                    + "designates, or setters ignoring their parameter.",
            List.of("java.ast.declarations.v1"),
            List.of(ParameterSpec.enumList("problems", PROBLEMS, PROBLEMS,
                    "Which accessor problems to report.")),
            List.of("accessor", "property", "field", "expectedField", "problem",
                    "assignedFrom"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    /**
     * Drops underscores and lowercases, so "first_Name" and "firstName" both become "firstname".
     */
    static String normalize(String name) {
        return name.replace("_", "").toLowerCase(Locale.ROOT);
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params,
            FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        for (AccessorFact accessor : facts.patterns().accessors()) {
            if (cancel.shouldStop()) {
                return;
            }
            // All three stay null when no class field matches, and a null expected field blocks
            // both kinds of problem.
            String expected = null;
            String expectedType = null;
            String usedType = null;
            // Each entry is split at its first colon into name and type; if several fields
            // normalize to the property, the last one wins.
            for (String classField : accessor.classFields()) {
                String name = classField.substring(0, classField.indexOf(':'));
                if (normalize(name).equals(normalize(accessor.property()))) {
                    expected = name;
                    expectedType = classField.substring(classField.indexOf(':') + 1);
                }
                if (name.equals(accessor.field())) {
                    usedType = classField.substring(classField.indexOf(':') + 1);
                }
            }
            // Namensverwandte Feldpaare (ein normalisierter Name ist Praefix des
            // anderen) sowie Felder mit unterschiedlichem Typ gelten als Varianten
            // und werden nicht als falsches Feld gemeldet.
            String used = normalize(accessor.field());
            String property = normalize(accessor.property());
            String problem = null;
            // Example: property "count" with field "countCache" gives "countcache", which starts
            // with "count" and is a variant; an int "age" against a String "name" is also a
            // variant because the types differ.
            boolean variant = used.startsWith(property) || property.startsWith(used)
                    || (expectedType != null && usedType != null
                            && !expectedType.equals(usedType));
            // The parameter check is reached only when the first branch fails, for example when
            // the used field does match the property.
            if (expected != null && !used.equals(property) && !variant) {
                problem = accessor.kind() == AccessorKind.GETTER
                        ? "RETURNS_OTHER_FIELD" : "ASSIGNS_OTHER_FIELD";
            } else if (accessor.kind() == AccessorKind.SETTER && expected != null
                    && !accessor.assignedFromParameter()
                    && !Pattern.compile(
                            "\\b" + Pattern.quote(accessor.parameter())
                                    + "\\b")
                            .matcher(accessor.assignedFrom()).find()) {
                // The parameter name is quoted and bounded by word breaks, so a parameter "v" does
                // not match inside "value".
                problem = "IGNORES_PARAMETER";
            }
            // A problem is found first and filtered afterwards, so a disabled problem never falls
            // through to a different one.
            if (problem != null && params.getEnumList("problems").contains(problem)) {
                // This keeps the text after '#'; with no '#' the index is -1 and the whole
                // signature is kept.
                String method = accessor.memberSignature()
                        .substring(accessor.memberSignature().indexOf('#') + 1);
                Map<String, Object> ev = new LinkedHashMap<>();
                ev.put("accessor", method);
                ev.put("property", accessor.property());
                ev.put("field", accessor.field());
                ev.put("expectedField", expected);
                ev.put("problem", problem);
                ev.put("assignedFrom",
                        accessor.assignedFrom() == null ? "" : accessor.assignedFrom());
                // Any quality other than SYNTAX_ONLY is reported as RESOLVED, and the field range
                // serves as both locations.
                sink.finding(PatternSupport.finding(accessor.memberSignature(),
                        accessor.memberSignature() + "/accessor",
                        accessor.fieldRange(), accessor.fieldRange(), List.of(), ev,
                        facts.quality() == AnalysisQuality.SYNTAX_ONLY
                                ? AnalysisQuality.SYNTAX_ONLY : AnalysisQuality.RESOLVED,
                        "ACCESSOR_FIELD_MISMATCH",
                        accessor.memberSignature() + "|" + problem + "|" + accessor.field()));
            }
        }
    }
}
