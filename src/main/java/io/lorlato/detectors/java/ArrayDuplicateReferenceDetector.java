/*
 * Reports direct elements of one array initializer that read the same variable more than once,
 * with one finding per repeated symbol. For each initializer, it checks the length and the
 * malformed flag, then passes each element through a chain of filters: malformed, literal,
 * non-variable, missing identity, kind, constant and quality. Elements that survive are grouped by
 * identity key in the order they first appear, and skipped elements may leave a limitation or note
 * in the sink. Groups with two or more members go to finding(), which builds the evidence map, the
 * related locations and the anchor.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.ArrayInitializerFact;
import io.lorlato.analysis.java.facts.ElementFact;
import io.lorlato.analysis.java.facts.ElementKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.ReceiverKind;
import io.lorlato.analysis.java.facts.RefKind;
import io.lorlato.analysis.java.facts.SymbolRead;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Location;
import io.lorlato.api.SourceRange;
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
import java.util.Set;

/**
 * {@code java.array.duplicate-reference} — dasselbe statisch bewiesene Symbol
 * wird in den direkten Elementen eines Array-Initializers mehrfach gelesen.
 * Gruppierung nach Symbol, Finding pro mehrfach gelesenem Symbol.
 */
public final class ArrayDuplicateReferenceDetector implements Detector {

    public static final String ID = "java.array.duplicate-reference";

    /**
     * Full set of values accepted by referenceKinds; the default list leaves out STATIC_FIELD, so
     * static fields are only compared when configured.
     */
    private static final List<String> KINDS =
            List.of("LOCAL_VARIABLE", "PARAMETER", "INSTANCE_FIELD", "STATIC_FIELD");

    /**
     * The evidence key list names the keys that finding() fills, though arrayType is only put when
     * the initializer has a type.
     */
    private static final DetectorDescriptor DESCRIPTOR = new DetectorDescriptor(
            ID, SemVer.parse("1.0.0"),
            "Same variable read more than once among the direct elements of one array initializer.",
            List.of("java.ast.array-initializer.v1", "java.symbol.identity.v1"),
            List.of(
                    ParameterSpec.integer("minElements", 3L, 2L, 100000L,
                            "Minimum number of direct elements of the initializer "
                                    + "(not of analysable references)."),
                    ParameterSpec.enumOf("elementMode", "DIRECT_ONLY", List.of("DIRECT_ONLY"),
                            "Only direct elements are compared; nested initializers are analysed on their own."),
                    ParameterSpec.enumList("referenceKinds",
                            List.of("LOCAL_VARIABLE", "PARAMETER", "INSTANCE_FIELD"),
                            KINDS, "Variable kinds that are compared."),
                    ParameterSpec.enumOf("receiverPolicy", "PROVEN_SAME",
                            List.of("PROVEN_SAME"),
                            "Instance fields are only equal when the receiver is proven to be the same object."),
                    ParameterSpec.bool("ignoreCompileTimeConstants", true,
                            "Skip Java constant variables."),
                    ParameterSpec.bool("ignoreLiterals", true,
                            "Skip literals and null; when false, identical literal tokens are compared."),
                    ParameterSpec.enumOf("minIdentityQuality", "RESOLVED",
                            List.of("RESOLVED", "RECOVERED", "SYNTAX_ONLY"),
                            "Weakest symbol identity quality that may be compared."),
                    ParameterSpec.enumOf("emitPolicy", "ONE_PER_SYMBOL_PER_CONTAINER",
                            List.of("ONE_PER_SYMBOL_PER_CONTAINER"),
                            "One finding per repeated symbol per initializer.")),
            List.of("symbolIdentity", "symbolDisplay", "elementIndices", "displayPositions",
                    "arrayLength", "duplicateCount", "sourceRanges", "referenceKind",
                    "identityQuality", "arrayType", "containerId"),
            PatternSupport.FACT_MODEL,
            DetectorDescriptor.InputKind.SINGLE_SNAPSHOT, "BUILTIN");

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params,
            FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        int minElements = params.getInt("minElements");
        // Set.copyOf drops duplicate kind names and gives constant-time contains checks for every
        // element.
        Set<String> kinds = Set.copyOf(params.getEnumList("referenceKinds"));
        boolean ignoreConstants = params.getBoolean("ignoreCompileTimeConstants");
        boolean ignoreLiterals = params.getBoolean("ignoreLiterals");
        // The spec limits the string to RESOLVED, RECOVERED or SYNTAX_ONLY, so valueOf resolves it
        // to an AnalysisQuality constant.
        AnalysisQuality minQuality = AnalysisQuality.valueOf(params.getEnum("minIdentityQuality"));
        for (ArrayInitializerFact array : facts.arrays()) {
            // Cancellation is checked once per initializer; findings already sent to the sink
            // stay.
            if (cancel.shouldStop()) {
                return;
            }
            // The length test runs before the malformed test, so a short malformed initializer
            // gets no limitation; with minElements 3, {a, a} is skipped even though it repeats a.
            if (array.length() < minElements) {
                continue;
            }
            if (array.malformed()) {
                sink.limitation("CONTAINER_MALFORMED",
                        "array initializer was recovered by the parser", array.range());
                continue;
            }
            // Insertion order makes findings come out in the order of each symbol's first
            // occurrence.
            Map<String, Group> groups = new LinkedHashMap<>();
            for (ElementFact e : array.elements()) {
                // A malformed element only drops itself; the other elements of the same
                // initializer are still compared, and the message reports the position counted
                // from 1.
                if (e.malformed()) {
                    sink.limitation("ELEMENT_MALFORMED",
                            "element " + (e.index() + 1) + " was recovered by the parser",
                            e.range());
                    continue;
                }
                // Literals are grouped by exact token text under a "literal:" key prefix with
                // fixed RESOLVED quality; when ignoreLiterals is true they are dropped silently.
                if (e.kind() == ElementKind.LITERAL || e.kind() == ElementKind.NULL_LITERAL) {
                    if (!ignoreLiterals) {
                        groups.computeIfAbsent("literal:" + e.text(),
                                key -> new Group(e.text(), "LITERAL", AnalysisQuality.RESOLVED))
                                .elements.add(e);
                    }
                    continue;
                }
                // Any other element kind is ignored without a note.
                if (e.kind() != ElementKind.VARIABLE_READ) {
                    continue;
                }
                SymbolRead r = e.read();
                // Without identity, UNKNOWN reads yield a limitation, unproven receivers only a
                // note, and other cases are skipped without any message.
                if (!r.hasIdentity()) {
                    if (r.kind() == RefKind.UNKNOWN) {
                        sink.limitation("IDENTITY_UNAVAILABLE",
                                r.display() + ": " + r.unavailableReason(), e.range());
                    } else if (r.receiverKind() == ReceiverKind.UNPROVEN) {
                        sink.note("RECEIVER_UNPROVEN",
                                r.display() + ": receiver not proven, excluded by definition",
                                e.range());
                    }
                    continue;
                }
                // Kinds are matched by enum name against the parameter's strings.
                if (!kinds.contains(r.kind().name())) {
                    continue;
                }
                if (ignoreConstants && r.constant()) {
                    continue;
                }
                // The quality gate comes after the kind and constant filters, so excluded kinds
                // never produce quality limitations.
                if (!r.quality().satisfies(minQuality)) {
                    sink.limitation("IDENTITY_QUALITY_INSUFFICIENT",
                            r.display() + " has " + r.quality()
                                    + " identity; rule requires " + minQuality,
                            e.range());
                    continue;
                }
                // The group keeps the display, kind and quality of the first element with this
                // identity; later elements only add themselves.
                groups.computeIfAbsent(r.identity(),
                        key -> new Group(r.display(), r.kind().name(), r.quality()))
                        .elements.add(e);
            }
            for (Map.Entry<String, Group> entry : groups.entrySet()) {
                Group g = entry.getValue();
                // Two reads of one key are enough for a finding.
                if (g.elements.size() >= 2) {
                    sink.finding(finding(facts, array, entry.getKey(), g));
                }
            }
        }
    }

    /**
     * Collects the elements that share one grouping key. The quality field is set here, but
     * finding() works out the reported quality again from the elements.
     */
    private static final class Group {
        final String display;
        final String kind;
        AnalysisQuality quality;
        final List<ElementFact> elements = new ArrayList<>();

        Group(String display, String kind, AnalysisQuality quality) {
            this.display = display;
            this.kind = kind;
            this.quality = quality;
        }
    }

    /**
     * Turns one group into a finding anchored on the initializer, with the second occurrence as
     * the primary location and all others as related ones.
     */
    private static DetectorFinding finding(JavaFileFacts facts, ArrayInitializerFact array,
            String identity, Group g) {
        List<Integer> indices = new ArrayList<>();
        List<Integer> human = new ArrayList<>();
        List<Map<String, Object>> ranges = new ArrayList<>();
        // Starts at RESOLVED and only moves down through worst(); literal elements have no read,
        // so they leave it unchanged.
        AnalysisQuality quality = AnalysisQuality.RESOLVED;
        for (ElementFact e : g.elements) {
            indices.add(e.index());
            human.add(e.index() + 1);
            ranges.add(rangeMap(e.range()));
            if (e.read() != null) {
                quality = AnalysisQuality.worst(quality, e.read().quality());
            }
        }
        // Index 1 exists because groups below two elements never get here; for indices [0, 3, 5]
        // the primary is element 3, related is [0, 5] and displayPositions is [1, 4, 6].
        ElementFact primary = g.elements.get(1);
        List<Integer> related = new ArrayList<>();
        List<Location> relatedLocations = new ArrayList<>();
        for (ElementFact e : g.elements) {
            if (e != primary) {
                related.add(e.index());
                relatedLocations.add(new Location(facts.path(), e.range(), e.index(),
                        "RELATED", "CURRENT",
                        "occurrence at element " + (e.index() + 1)));
            }
        }
        Map<String, Object> evidence = new LinkedHashMap<>();
        evidence.put("symbolIdentity", identity);
        evidence.put("symbolDisplay", g.display);
        evidence.put("elementIndices", indices);
        evidence.put("displayPositions", human);
        evidence.put("arrayLength", array.length());
        evidence.put("duplicateCount", g.elements.size());
        evidence.put("sourceRanges", ranges);
        evidence.put("referenceKind", g.kind);
        evidence.put("identityQuality", quality.name());
        if (array.arrayType() != null) {
            evidence.put("arrayType", array.arrayType());
        }
        evidence.put("containerId", array.id());
        // Joins container id, display text and the zero-based index list, for example "id|x|[0, 3,
        // 5]".
        String anchor = array.id() + "|" + g.display + "|" + indices;
        return new DetectorFinding(array.id(), array.memberSignature(), array.range(),
                primary.range(), primary.index(), related, relatedLocations, evidence,
                quality, "ARRAY_DUPLICATE_REFERENCE", anchor);
    }

    /**
     * Flattens a range into an ordered map of line, column and offset values for the sourceRanges
     * evidence.
     */
    static Map<String, Object> rangeMap(SourceRange r) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("startLine", r.startLine);
        map.put("startColumn", r.startColumn);
        map.put("endLine", r.endLine);
        map.put("endColumn", r.endColumn);
        map.put("startOffset", r.startOffset);
        map.put("endOffset", r.endOffset);
        return map;
    }
}
