/*
 * Reports static fields whose declared type is one of the JDK formatter or calendar classes (date,
 * number and message formats, calendars), because one shared instance is used by every caller.
 * `kind` maps a field's type name to one of the four category names, or null. `analyze` walks the
 * field facts, keeps static fields whose category is enabled by the `types` parameter, and emits
 * one finding per field. The finding is keyed on `declaringType#name`.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.FieldFact;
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
 * Static {@code DateFormat} / {@code NumberFormat} / {@code MessageFormat} /
 * {@code Calendar} fields — non-thread-safe objects shared across calls.
 */
public final class SharedFormatterDetector implements Detector {

    public static final String ID = "java.field.shared-formatter";

    /**
     * Category names returned by `kind`; they serve both as the allowed values and as the default
     * of `types`, so every category is reported unless the user narrows it.
     */
    private static final List<String> KINDS =
        List.of("DATE_FORMAT", "NUMBER_FORMAT", "MESSAGE_FORMAT", "CALENDAR");

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
        ID,
        "Static fields of non-thread-safe formatter and calendar types.",
        List.of("java.ast.declarations.v1"),
        List.of(ParameterSpec.enumList("types", KINDS, KINDS,
            "Which non-thread-safe types to report.")),
        List.of("field", "fieldType", "declaringType", "kind"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    /**
     * Returns null when the type is outside the JDK or is not one of the listed classes. For
     * example, `java.text.SimpleDateFormat` gives DATE_FORMAT and a bare `Calendar` gives
     * CALENDAR, while `x.y.SimpleDateFormat` or `java.time.LocalDate` give null.
     */
    static String kind(String typeName) {
        String simple = PatternSupport.simple(typeName);
        // Accept a java.* qualified name or an unqualified simple name.
        if (typeName != null && (typeName.startsWith("java.") || typeName.equals(simple))) {
            return switch (simple) {
                case "SimpleDateFormat", "DateFormat" -> "DATE_FORMAT";
                case "DecimalFormat", "NumberFormat" -> "NUMBER_FORMAT";
                case "MessageFormat" -> "MESSAGE_FORMAT";
                case "Calendar", "GregorianCalendar" -> "CALENDAR";
                default -> null;
            };
        }
        return null;
    }

    @Override
    public void analyze(
        DetectorInput input,
        DetectorParameters params,
        FindingSink sink,
        CancelToken cancel) {

        JavaFileFacts facts = input.facts();
        List<String> kinds = params.getEnumList("types");

        for (FieldFact f : facts.patterns().fields()) {
            if (cancel.shouldStop()) {
                return;
            }
            String kind = kind(f.typeName());
            // All three conditions must pass: the field is static, its type is a known category,
            // and that category is enabled. Instance fields are never reported.
            if (!f.isStatic() || kind == null || !kinds.contains(kind)) {
                continue;
            }
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("field", f.name());
            ev.put("fieldType", PatternSupport.simple(f.typeName()));
            ev.put("declaringType", f.declaringType());
            ev.put("kind", kind);
            // The same `Type#name` string serves as the member, the stable-id prefix and the
            // anchor, so each field yields at most one finding per run.
            String member = f.declaringType() + "#" + f.name();
            sink.finding(PatternSupport.finding(
                member,
                member + "/shared-formatter",
                f.range(), f.range(),
                List.of(),
                ev,
                PatternSupport.quality(facts),
                "SHARED_FORMATTER",
                member));
        }
    }
}
