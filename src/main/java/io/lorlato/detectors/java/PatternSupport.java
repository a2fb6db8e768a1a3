/*
 * Helpers the Java pattern detectors share. They build detector descriptors and findings with a
 * fixed fact model, input kind and origin. They also decode the text of string-literal operands,
 * derive an analysis quality from the file and its operands, and hand out unique anchors. Every
 * member is static and keeps no state except Anchors, whose counts live in each instance, so
 * anchors are unique only among calls on the same instance.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.ElementKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.analysis.java.facts.Purity;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.Location;
import io.lorlato.api.SourceRange;
import io.lorlato.rules.catalog.SemVer;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builders shared by the common-pattern detectors. */
final class PatternSupport {

    /**
     * Fact-model tag written into every descriptor built here; ReferenceReplacementDetector puts
     * it into its own descriptor too.
     */
    static final String FACT_MODEL = "java-facts-1";

    private PatternSupport() {}

    static DetectorDescriptor descriptor(
            String id,
            String description,
            List<String> capabilities,
            List<ParameterSpec> parameters,
            List<String> produces) {
        // Defaults the version to 1.0.0, which is parsed by SemVer just like an explicit version.
        return descriptor(id, "1.0.0", description, capabilities, parameters, produces);
    }

    static DetectorDescriptor descriptor(
            String id,
            String version,
            String description,
            List<String> capabilities,
            List<ParameterSpec> parameters,
            List<String> produces) {
        // Every descriptor from here takes a single snapshot and is marked BUILTIN; a detector
        // that compares two snapshots has to build its own.
        return new DetectorDescriptor(
                id,
                SemVer.parse(version),
                description,
                capabilities,
                parameters,
                produces,
                FACT_MODEL,
                DetectorDescriptor.InputKind.SINGLE_SNAPSHOT,
                "BUILTIN");
    }

    /** The content of a STRING LITERAL operand, with escapes decoded; null otherwise. */
    static String literal(OperandFact o) {
        String t = o == null ? null : o.text();
        // Rejects non-literals, anything shorter than the two quotes, anything not wrapped in
        // double quotes (char and number literals) and text blocks, which open with three quotes;
        // the empty literal "" passes and yields an empty string.
        if (t == null || o.kind() != ElementKind.LITERAL || t.length() < 2
                || t.charAt(0) != '"' || t.charAt(t.length() - 1) != '"' || t.startsWith("\"\"\"")) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Walks only the characters between the quotes; a backslash that is the last of them has
        // nothing to escape and is kept as is.
        for (int i = 1; i < t.length() - 1; i++) {
            char c = t.charAt(i);
            if (c != '\\' || i + 1 >= t.length() - 1) {
                sb.append(c);
                continue;
            }
            char n = t.charAt(++i);
            switch (n) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 's' -> sb.append(' ');
                // Java allows several u's after the backslash, so all of them are skipped before
                // the four hex digits; with fewer than four characters left before the closing
                // quote the whole literal gives null. Afterwards i sits on the last hex digit, so
                // the loop's increment resumes right after it.
                case 'u' -> {
                    int j = i;
                    while (j < t.length() - 1 && t.charAt(j) == 'u') {
                        j++;
                    }
                    if (j + 4 > t.length() - 1) {
                        return null;
                    }
                    sb.append((char) Integer.parseInt(t.substring(j, j + 4), 16));
                    i = j + 3;
                }
                default -> {
                    // An octal escape takes at most three digits and stops before the value would
                    // pass 255: for \400 the digits give 4, then 32, and 256 would exceed the
                    // limit, so char 32 is appended and the final 0 is read again as plain text.
                    if (n >= '0' && n <= '7') {
                        int j = i, v = 0;
                        while (j < t.length() - 1 && j < i + 3 && t.charAt(j) >= '0' && t.charAt(j) <= '7'
                                && v * 8 + (t.charAt(j) - '0') <= 255) {
                            v = v * 8 + (t.charAt(j) - '0');
                            j++;
                        }
                        sb.append((char) v);
                        i = j - 1;
                    } else {
                        // Any other escaped character, such as a quote or a backslash, stands for
                        // itself.
                        sb.append(n);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * A RELATED location in the current snapshot of the facts' file, with no element index.
     */
    static Location related(JavaFileFacts facts, SourceRange range, String label) {
        return new Location(facts.path(), range, null, "RELATED", "CURRENT", label);
    }

    /**
     * RESOLVED unless the source is syntax-only or an operand's read has a worse quality.
     */
    static AnalysisQuality quality(JavaFileFacts facts, OperandFact... operands) {
        // The file's quality sets the start: SYNTAX_ONLY stays so, anything else starts at
        // RESOLVED.
        AnalysisQuality q =
                facts.quality() == AnalysisQuality.SYNTAX_ONLY
                        ? AnalysisQuality.SYNTAX_ONLY
                        : AnalysisQuality.RESOLVED;
        // Operands that are null, have no read, or have a read without a quality leave the result
        // alone; every other one can only lower it through worst.
        for (OperandFact o : operands) {
            if (o != null && o.read() != null && o.read().quality() != null) {
                q = AnalysisQuality.worst(q, o.read().quality());
            }
        }
        return q;
    }

    /**
     * Whether an operand's evaluation may be performed twice: a pure expression always, a getter call only
     * when {@code allowGetterCalls}, and nothing else.
     */
    static boolean evaluableTwice(OperandFact o, boolean allowGetterCalls) {
        // && binds tighter than ||, so a PURE operand qualifies whatever allowGetterCalls says.
        return o.purity() == Purity.PURE || allowGetterCalls && o.purity() == Purity.GETTER_CALLS;
    }

    /** The part after the last '.' of a qualified name ("java.util.List" → "List"). */
    static String simple(String qualified) {
        // With no dot lastIndexOf gives -1, so the whole name comes back; a null name becomes "?".
        return qualified == null ? "?" : qualified.substring(qualified.lastIndexOf('.') + 1);
    }

    /**
     * Whether resolved static types are available, noting a LIMITATION otherwise.
     */
    static boolean typesAvailable(JavaFileFacts facts, FindingSink sink) {
        if (facts.quality() == AnalysisQuality.SYNTAX_ONLY) {
            // The limitation is attached to the range lines().range(0, 0) yields; callers should
            // skip their type-dependent checks when this returns false.
            sink.limitation(
                    "TYPES_UNAVAILABLE",
                    "static types are not resolved (syntax-only analysis); this rule needs them",
                    facts.lines().range(0, 0));
            return false;
        }
        return true;
    }

    /**
     * Assigns unique anchors: occurrences sharing a base are numbered in call order (base, base#2, base#3)
     * so every finding gets its own.
     */
    static final class Anchors {
        private final Map<String, Integer> seen = new HashMap<>();

        String of(String base) {
            // merge stores 1 on a base's first use and adds 1 on each later one, so the first
            // occurrence keeps the bare base and the third "x" becomes "x#3".
            int n = seen.merge(base, 1, Integer::sum);
            return n == 1 ? base : base + "#" + n;
        }
    }

    static DetectorFinding finding(
            String member,
            String containerId,
            SourceRange container,
            SourceRange primary,
            List<Location> related,
            Map<String, Object> evidence,
            AnalysisQuality quality,
            String kind,
            String anchor) {
        // The record takes the container id before the member, the reverse of this method's
        // parameters; findings built here get no element index and an empty list in the slot after
        // it.
        return new DetectorFinding(
                containerId, member, container, primary, null, List.of(), related, evidence, quality, kind, anchor);
    }
}
