/*
 * Reports calls to format-like methods whose first argument is a string literal and whose
 * placeholder count does not match the number of remaining arguments. analyze walks the invocation
 * facts and picks a syntax from the declaring type through syntax(). It skips syntaxes the
 * "syntax" parameter does not enable, then counts the required arguments with required(),
 * loggerPlaceholders() or messageFormatArguments(). Formats that do not parse are skipped without
 * a finding. Each mismatch becomes a finding whose evidence holds a rebuilt call text, the
 * required and given counts, and whether arguments are missing or extra.
 */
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
import io.lorlato.rules.spi.ParameterSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A format string literal whose placeholder count does not match the number of arguments passed.
 * Checked syntaxes: {@code printf}/{@code format} specifiers, SLF4J and Log4j 2 {@code {}}
 * placeholders (a trailing exception without a placeholder is taken as the logged cause, not as
 * a format argument), and {@code MessageFormat} {@code {0}} placeholders.
 */
public final class FormatArgumentsDetector implements Detector {

    public static final String ID = "java.call.format-arguments";

    // group 1: argument index ("2$"), 2: flags, 3: width, 4: precision, 5: t/T, 6: conversion
    private static final Pattern SPECIFIER = Pattern
        .compile("%(\\d+\\$)?([-#+ 0,(<]*)?(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%])");
    /**
     * Conversion letters accepted after a plain specifier; '%' and 'n' are accepted here but
     * consume no argument in required().
     */
    private static final String CONVERSIONS = "bBhHsScCdoxXeEfgGaA%n";
    /**
     * Letters accepted only when group 5 holds t or T, so "%tY" passes while "%tq" makes the whole
     * format unparseable.
     */
    private static final String DATE_TIME_CONVERSIONS = "HIklMSLNpzZsQBbhAaCYyjmdeRTrDFc";
    private static final List<String> SYNTAXES = List.of("PRINTF", "LOGGER", "MESSAGE_FORMAT");
    /**
     * Declaring types that select LOGGER syntax; any other type except MessageFormat falls back to
     * PRINTF.
     */
    private static final Set<String> LOGGERS = Set.of(
        "org.slf4j.Logger", "org.apache.logging.log4j.Logger");
    /**
     * Element type names allowed after the first comma of a MessageFormat element, compared after
     * strip() and lowercasing.
     */
    private static final Set<String> MESSAGE_FORMAT_TYPES = Set.of(
        "", "number", "date", "time", "choice");
    /**
     * Finds argument references nested inside an element's style, e.g. "{0,choice,0#none|1#{1}
     * items}" also requires argument 1.
     */
    private static final Pattern NESTED_ARGUMENT = Pattern.compile("\\{(\\d+)");

    /**
     * The syntax parameter defaults to PRINTF only, and the evidence keys listed last are the ones
     * analyze puts into each finding.
     */
    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
        ID, "1.1.0",
        "A format string literal and the number of arguments given do not match "
            + "(printf specifiers, logger {} placeholders, MessageFormat {0} arguments).",
        List.of("java.calls.invocations.v1", "java.types.resolved.v1"),
        List.of(ParameterSpec.enumList(
            "syntax", List.of("PRINTF"), SYNTAXES,
            "Which formats to check: printf specifiers, SLF4J/Log4j 2 {} placeholders, "
                + "MessageFormat {0} arguments.")),
        List.of("call", "format", "required", "given", "problem"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    static String syntax(String declaringType) {
        if ("java.text.MessageFormat".equals(declaringType)) {
            return "MESSAGE_FORMAT";
        }
        return LOGGERS.contains(declaringType) ? "LOGGER" : "PRINTF";
    }

    /** {@code {required, numbered}}: number of arguments required, and whether argument
     *  indexes / relative indexes were used (which makes extra arguments plausible);
     *  {@code null} if the format does not parse. */
    static int[] required(String format) {
        // One matcher is reused: find(percent) resets it and searches from that '%', and the start
        // check rejects a match that begins later.
        Matcher m = SPECIFIER.matcher(format);
        int ordinary = 0;
        int explicit = 0;
        boolean numbered = false;
        // The loop jumps from '%' to '%', skipping literal text; advancing pos to m.end() makes
        // "%%" count as one specifier rather than two.
        for (int pos = 0; pos < format.length(); ) {
            int percent = format.indexOf('%', pos);
            if (percent < 0) {
                break;
            }
            if (!m.find(percent) || m.start() != percent) {
                return null; // "%" at the end, or an unparseable specifier - stay silent
            }
            char conversion = m.group(6).charAt(0);
            String flags = m.group(2) == null ? "" : m.group(2);
            boolean dateTime = m.group(5) != null;
            if (dateTime ? DATE_TIME_CONVERSIONS.indexOf(conversion) < 0
                : CONVERSIONS.indexOf(conversion) < 0) {
                return null;
            }
            if (conversion != '%' && conversion != 'n') {
                // An explicit index like "2$" has its trailing '$' dropped and only the highest
                // index is kept, so "%2$s %1$s" requires 2.
                if (m.group(1) != null) {
                    explicit = Math.max(explicit,
                        Integer.parseInt(m.group(1).substring(0, m.group(1).length() - 1)));
                    numbered = true;
                } else if (flags.indexOf('<') >= 0) {
                    numbered = true; // relative: reuses the previous specifier's argument
                } else {
                    ordinary++;
                }
            }
            pos = m.end();
        }
        // Ordinary and explicit indexes are counted apart and the larger wins, e.g. "%s %s %3$s"
        // gives ordinary 2, explicit 3, required 3.
        return new int[] {Math.max(ordinary, explicit), numbered ? 1 : 0};
    }

    /** Counts SLF4J/Log4j 2 {@code {}} placeholders; {@code \{} is escaped, {@code \\} is not. */
    static int loggerPlaceholders(String message) {
        int count = 0;
        // Each backslash flips escaped, so an odd run escapes the next character: "\{}" is not
        // counted, but "\\{}" counts once.
        boolean escaped = false;
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            if (c == '\\') {
                escaped = !escaped;
            } else {
                if (c == '{' && !escaped && i + 1 < message.length()
                    && message.charAt(i + 1) == '}') {
                    count++;
                    // Skipping the '}' stops "{}}" from being read as more than one placeholder.
                    i++;
                }
                escaped = false;
            }
        }
        return count;
    }

    /** Highest required {@code MessageFormat} argument + 1, or {@code null} if the pattern does
     *  not parse as such (unbalanced braces, bad numbers, unknown format types). */
    static Integer messageFormatArguments(String pattern) {
        // Starting at -1 makes a pattern with no elements return 0.
        int max = -1;
        boolean quoted = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A doubled quote is a literal apostrophe and leaves the quoting state alone; a single
            // quote toggles it, and braces inside quotes are text.
            if (c == '\'') {
                if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == '{' && !quoted) {
                int end = elementEnd(pattern, i);
                if (end < 0) {
                    return null;
                }
                String element = pattern.substring(i + 1, end);
                int comma = element.indexOf(',');
                String index = comma < 0 ? element : element.substring(0, comma);
                // The index must be 1 to 9 digits, which keeps parseInt within int range; "{}" or
                // "{x}" makes the pattern unparseable.
                if (!index.matches("\\d{1,9}")) {
                    return null;
                }
                max = Math.max(max, Integer.parseInt(index));
                if (comma >= 0) {
                    String rest = element.substring(comma + 1);
                    int second = rest.indexOf(',');
                    // Only the text between the first and second comma is the type; the style
                    // after the second comma is not checked against the set.
                    String type = (second < 0 ? rest : rest.substring(0, second))
                        .strip().toLowerCase(Locale.ROOT);
                    if (!MESSAGE_FORMAT_TYPES.contains(type)) {
                        return null;
                    }
                    // The nested search runs over the whole rest of the element, type and style
                    // included.
                    var nested = NESTED_ARGUMENT.matcher(rest);
                    while (nested.find()) {
                        if (nested.group(1).length() <= 9) { // longer digit runs are skipped
                            max = Math.max(max, Integer.parseInt(nested.group(1)));
                        }
                    }
                }
                // Jumping to the closing brace lets the loop's increment move past the element
                // without rescanning its inner braces.
                i = end;
            }
        }
        // For example, "{0} and {2}" gives max 2 and returns 3, since MessageFormat counts
        // arguments from index 0.
        return max + 1;
    }

    /** Index of the } closing the element at open (nested braces count; quotes are literal). */
    private static int elementEnd(String pattern, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open + 1; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Inside quotes, every character except a quote keeps the quoting on, so quoted braces
            // do not change depth.
            if (quoted) {
                quoted = c != '\'';
            } else if (c == '\'') {
                quoted = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                // Only a closing brace at depth zero belongs to the opening brace at open; deeper
                // ones close nested sub-patterns.
                if (depth == 0) {
                    return i;
                }
                depth--;
            }
        }
        // -1 signals an unbalanced element, which makes messageFormatArguments return null.
        return -1;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink,
                        CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        // Without resolved types, the declaring type that chooses the syntax cannot be known, so
        // the whole file is skipped.
        if (!PatternSupport.typesAvailable(facts, sink)) {
            return;
        }
        List<String> syntaxes = params.getEnumList("syntax");
        // One Anchors instance serves every finding of this call, so anchors are built across all
        // invocations in the file.
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (InvocationFact i : facts.patterns().invocations()) {
            if (cancel.shouldStop()) {
                return;
            }
            // Only format calls with at least one argument are checked, because argument 0 is
            // taken as the format.
            if (i.kind() != InvocationKind.FORMAT_CALL || i.arguments().isEmpty()) {
                continue;
            }
            String syntax = syntax(i.declaringType());
            if (!syntaxes.contains(syntax)) {
                continue;
            }
            OperandFact format = i.arguments().get(0);
            // Non-literal formats are skipped, since their placeholders cannot be counted.
            String value = PatternSupport.literal(format);
            if (value == null) {
                continue;
            }
            // given counts everything after the format argument.
            int given = i.arguments().size() - 1;
            int required;
            String problem;
            switch (syntax) {
                case "LOGGER" -> {
                    required = loggerPlaceholders(value);
                    // A trailing throwable with no placeholder left for it is the logged
                    // exception, not a format argument.
                    boolean exception = i.lastArgumentThrowable() && required < given;
                    if (exception) {
                        given--;
                    }
                    problem = required > given ? "MISSING_ARGUMENTS"
                        : required < given ? "EXTRA_ARGUMENTS" : null;
                }
                case "MESSAGE_FORMAT" -> {
                    Integer needed = messageFormatArguments(value);
                    if (needed == null) {
                        continue;
                    }
                    required = needed;
                    problem = required > given ? "MISSING_ARGUMENTS"
                        : required < given ? "EXTRA_ARGUMENTS" : null;
                }
                // For printf, extra arguments are reported only when no explicit or relative index
                // was used, because indexed formats may legitimately leave arguments unreferenced.
                default -> {
                    int[] needed = required(value);
                    if (needed == null) {
                        continue;
                    }
                    required = needed[0];
                    problem = given < needed[0] ? "MISSING_ARGUMENTS"
                        : given > needed[0] && needed[1] == 0 ? "EXTRA_ARGUMENTS" : null;
                }
            }
            if (problem == null) {
                continue;
            }
            // Each remaining argument's text is appended with a leading ", ", so the builder can
            // be appended straight after the format text.
            StringBuilder args = new StringBuilder();
            for (int k = 1; k < i.arguments().size(); k++) {
                args.append(", ").append(i.arguments().get(k).text());
            }
            String call;
            // For formatted() the literal is the receiver, so the arguments go inside the
            // parentheses with their leading ", " cut off.
            if ("formatted".equals(i.methodName())) {
                call = format.text() + ".formatted("
                    + (args.isEmpty() ? "" : args.substring(2)) + ")";
            } else if (i.receiver() != null) {
                call = i.receiver().text() + "." + i.methodName() + "(" + format.text() + args + ")";
            } else {
                // Calls with no receiver are shown with the simple name of the declaring type, as
                // for a static call.
                call = PatternSupport.simple(i.declaringType()) + "." + i.methodName()
                    + "(" + format.text() + args + ")";
            }
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("call", call);
            ev.put("format", format.text());
            ev.put("required", required);
            ev.put("given", given);
            ev.put("problem", problem);
            // The key joins the member signature with the invocation's start offset; the anchor
            // joins the signature with the rebuilt call text.
            sink.finding(PatternSupport.finding(
                i.memberSignature(),
                i.memberSignature() + "/format@" + i.range().startOffset,
                i.range(), i.range(), List.of(), ev,
                PatternSupport.quality(facts, format), problem,
                anchors.of(i.memberSignature() + "|" + call)));
        }
    }
}
