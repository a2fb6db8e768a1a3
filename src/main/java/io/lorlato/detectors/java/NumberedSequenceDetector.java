/*
 * Examines each enabled container (array initializer, addition chain or method arguments) in one
 * file's facts and groups the operands that read a name ending in digits into families, keyed by
 * prefix, read kind and receiver kind. For each large enough family, `analyze` works out which
 * numbers repeat and which are absent between the lowest and highest number. It then passes the
 * family to `finding`, which builds one finding around the smallest repeated number. Parameters
 * are read once per call, and cancellation is checked before each container.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.AggregationFact;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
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
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A family of numbered variables (prefix plus number) in one ordered container where a number
 * repeats and, unless configured otherwise, another number inside the range is missing.
 */
public final class NumberedSequenceDetector implements Detector {

    public static final String ID = "java.sequence.duplicate-and-gap";

    /**
     * Group 1 must end in a non-digit, so all trailing digits fall into group 2: "value07" gives
     * "value" and "07", and "a1b22" gives "a1b" and "22". At least two characters must precede the
     * digits, so "x1" never matches while "xy1" does.
     */
    private static final Pattern NUMBERED = Pattern.compile("^([A-Za-z_$][A-Za-z_$0-9]*?[A-Za-z_$])(\\d+)$");
    /**
     * The evidence keys listed here are the same keys that `finding` puts into its evidence map.
     */
    private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(
            ID,
            SemVer.parse("1.0.0"),
            "Numbered variable family in one ordered container with a repeated number and a missing number.",
            List.of("java.ast.aggregation.v1", "java.sequence.numbered-family.v1"),
            List.of(
                    ParameterSpec.integer("minFamilySize", 5L, 3L, 1000L,
                            "Minimum number of family members in the container."),
                    ParameterSpec.bool("requireDuplicateAndGap", true,
                            "Report only when a repetition and an internal gap coexist."),
                    ParameterSpec.bool("allowLeadingZeros", false,
                            "Treat value07 and value7 as the same family member numbering."),
                    ParameterSpec.enumList("containerKinds",
                            List.of("ARRAY_INITIALIZER", "ADDITION_CHAIN", "METHOD_ARGUMENTS"),
                            List.of("ARRAY_INITIALIZER", "ADDITION_CHAIN", "METHOD_ARGUMENTS"),
                            "Containers that are examined.")),
            List.of("familyPrefix", "familySize", "duplicatedNumbers", "missingNumbers", "symbolDisplay",
                    "elementIndices", "displayPositions", "containerKind", "containerId"),
            PatternSupport.FACT_MODEL,
            DetectorDescriptor.InputKind.SINGLE_SNAPSHOT,
            "BUILTIN");

    @Override
    public DetectorDescriptor descriptor() { return DESCRIPTOR; }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        int minFamily = params.getInt("minFamilySize");
        boolean requireBoth = params.getBoolean("requireDuplicateAndGap");
        boolean leadingZeros = params.getBoolean("allowLeadingZeros");
        List<String> kinds = params.getEnumList("containerKinds");
        for (AggregationFact agg : facts.aggregations()) {
            if (cancel.shouldStop()) return;
            // Container kinds are compared by enum name against the configured strings.
            if (!kinds.contains(agg.kind().name())) continue;
            // Insertion order keeps families in the order their first member appears, so findings
            // for one container come out in that order.
            Map<String, List<Member>> families = new LinkedHashMap<>();
            for (ElementFact e : agg.operands()) {
                // Operands without a read, or whose read has no identity, take no part in any
                // family.
                if (e.read() == null || e.read().identity() == null) continue;
                Matcher m = NUMBERED.matcher(e.read().name());
                if (!m.matches()) continue;
                // When leading zeros are disallowed, "value07" is skipped outright, while a lone
                // "0" is still kept. When allowed, "07" parses to 7 and counts as the same number
                // as "value7".
                if (!leadingZeros && m.group(2).length() > 1 && m.group(2).startsWith("0")) continue;
                // Names with the same prefix but a different read kind or receiver kind form
                // separate families.
                String familyKey = m.group(1) + "|" + e.read().kind() + "|" + e.read().receiverKind();
                families.computeIfAbsent(familyKey, k -> new ArrayList<>())
                        .add(new Member(Integer.parseInt(m.group(2)), e, m.group(1)));
            }
            for (List<Member> family : families.values()) {
                // Size counts every occurrence, repeats included: v1, v2, v2, v4, v5 is five
                // members. Since the minimum is at least 3, `byNumber` is never empty below.
                if (family.size() < minFamily) continue;
                TreeMap<Integer, List<Member>> byNumber = new TreeMap<>();
                for (Member mem : family) byNumber.computeIfAbsent(mem.number, k -> new ArrayList<>()).add(mem);
                List<Integer> duplicated = new ArrayList<>();
                byNumber.forEach((n, l) -> { if (l.size() > 1) duplicated.add(n); });
                TreeSet<Integer> missing = new TreeSet<>();
                // Only numbers strictly inside the observed range count as missing. For 1, 2, 2,
                // 4, 5 this gives duplicated [2] and missing [3], and nothing below 1 or above 5.
                for (int n = byNumber.firstKey(); n <= byNumber.lastKey(); n++) {
                    if (!byNumber.containsKey(n)) missing.add(n);
                }
                boolean report = requireBoth ? !duplicated.isEmpty() && !missing.isEmpty()
                        : !duplicated.isEmpty() || !missing.isEmpty();
                // Even with `requireBoth` off, a family that only has gaps is skipped, because a
                // finding is built around a repeated member.
                if (!report || duplicated.isEmpty()) continue;
                // Because `duplicated` follows ascending `TreeMap` order, only the occurrences of
                // the smallest repeated number are passed on.
                sink.finding(finding(facts, agg, family.get(0).prefix, family.size(),
                        byNumber.get(duplicated.get(0)), duplicated, new ArrayList<>(missing)));
            }
        }
    }

    private record Member(int number, ElementFact element, String prefix) {}

    private static DetectorFinding finding(JavaFileFacts facts, AggregationFact agg, String prefix, int size,
                                          List<Member> repeated, List<Integer> duplicated,
                                          List<Integer> missing) {
        // The container id of an array fact at the same range is preferred, falling back to the
        // aggregation's own id.
        String containerId = facts.arrayAt(agg.range()).map(a -> a.id()).orElse(agg.id());
        List<Integer> indices = new ArrayList<>();
        List<Integer> human = new ArrayList<>();
        List<Location> related = new ArrayList<>();
        for (Member m : repeated) {
            indices.add(m.element.index());
            // Display positions are one-based, so element indices [1, 3] show as [2, 4].
            human.add(m.element.index() + 1);
        }
        // `repeated` holds at least two members, so the second occurrence becomes the primary
        // location. Every other occurrence of that number becomes a related location.
        Member primary = repeated.get(1);
        for (Member m : repeated) {
            if (m == primary) continue;
            related.add(new Location(facts.path(), m.element.range(), m.element.index(), "RELATED", "CURRENT",
                    "same number " + m.number));
        }
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("familyPrefix", prefix);
        ev.put("familySize", size);
        ev.put("duplicatedNumbers", duplicated);
        ev.put("missingNumbers", missing);
        ev.put("symbolDisplay", primary.element.read().display());
        ev.put("elementIndices", indices);
        ev.put("displayPositions", human);
        ev.put("containerKind", agg.kind().name());
        ev.put("containerId", containerId);
        List<Integer> relatedIdx = new ArrayList<>(indices);
        // `remove(Object)` drops the primary's index by value rather than by list position.
        relatedIdx.remove(Integer.valueOf(primary.element.index()));
        return new DetectorFinding(
                containerId,
                agg.memberSignature(),
                agg.range(),
                primary.element.range(),
                primary.element.index(),
                relatedIdx,
                related,
                ev,
                AnalysisQuality.worst(
                        AnalysisQuality.RESOLVED,
                        primary.element.read().quality()),
                "NUMBERED_SEQUENCE",
                containerId + "|" + prefix + "|" + duplicated + "|" + missing);
    }
}
