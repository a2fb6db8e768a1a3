package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * {@code java.call.regex-literal}: a regex literal whose whole content is a single metacharacter,
 * given where the character itself is meant, such as {@code split(".")}, {@code split("|")} or
 * {@code replaceAll(".", x)}. Bare {@code "+"} / {@code "("} and similar are invalid patterns;
 * {@code "$"}/{@code "^"} only match a position. Longer patterns are not reported. The literal is
 * known only when the argument is a string constant, so the detector is silent on everything else.
 */
public final class RegexLiteralDetector implements Detector {
    public static final String ID = "java.call.regex-literal";

    /** Replacement characters that read as a mask, so replacing every character with them is intended. */
    private static final String MASKS = "*＊●○•◆■□#＃?？=＝ \u3000";
    private static final Pattern FILE_SEPARATOR =
            Pattern.compile("(?:java\\.io\\.)?File\\s*\\.\\s*separator");

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "A single regex metacharacter given where the character itself is meant "
                    + "(split(\".\"), split(\"|\"), replaceAll(\".\", ...)).",
            List.of("java.calls.invocations.v1"),
            List.of(),
            List.of("call", "method", "regex", "meaning"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    /** The one-line meaning of a strictly-wrong regex literal, or {@code null} when it is plausibly intended as a regex. */
    static String meaning(String regex) {
        return switch (regex) {
            case "." -> "ANY_CHARACTER";
            case "|" -> "EMPTY_ALTERNATIVE";
            case "$", "^" -> "POSITION";
            case "+", "*", "?", "(", ")", "[", "{", "\\" -> "INVALID";
            default -> null;
        };
    }

    /**
     * For {@code "."} the intent is ambiguous: {@code split} is always a mistake, while
     * {@code replaceAll(".", "*")} masking every character is a common idiom. {@code replaceAll}
     * is reported when the replacement is {@code File.separator}, or a literal containing no letter,
     * digit or mask character.
     */
    static boolean anyCharacterMistake(String method, OperandFact replacement) {
        if (method.equals("split")) return true;
        if (method.equals("replaceAll") && replacement != null) {
            if (FILE_SEPARATOR.matcher(replacement.text().strip()).matches()) return true;
            String r = PatternSupport.literal(replacement);
            return r != null && r.codePoints().noneMatch(c ->
                    Character.isLetterOrDigit(c) || MASKS.indexOf(c) >= 0);
        }
        return false;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();

        for (InvocationFact i : facts.patterns().invocations()) {
            if (cancel.shouldStop()) return;
            if (i.kind() != InvocationKind.REGEX_LITERAL || i.arguments().isEmpty()) continue;
            OperandFact arg = i.arguments().get(0);
            String regex = PatternSupport.literal(arg);
            String meaning = regex == null ? null : meaning(regex);
            if (meaning == null) continue;
            if (meaning.equals("ANY_CHARACTER") && !anyCharacterMistake(i.methodName(),
                    i.arguments().size() > 1 ? i.arguments().get(1) : null)) continue;

            String receiver = i.receiver() != null ? i.receiver().text() : PatternSupport.simple(i.declaringType());
            StringBuilder call = new StringBuilder(receiver).append('.').append(i.methodName()).append('(');
            for (int k = 0; k < i.arguments().size(); k++) {
                call.append(k == 0 ? "" : ", ").append(i.arguments().get(k).text());
            }
            call.append(')');

            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("call", call.toString());
            ev.put("method", i.methodName());
            ev.put("regex", arg.text());
            ev.put("meaning", meaning);
            sink.finding(PatternSupport.finding(
                    i.memberSignature(),
                    i.memberSignature() + "/regex@" + i.range().startOffset,
                    i.range(),
                    arg.range(),
                    List.of(),
                    ev,
                    PatternSupport.quality(facts, arg),
                    "REGEX_" + meaning,
                    anchors.of(i.memberSignature() + "|" + call)));
        }
    }
}
