/*
 * Reports data-access security facts that take their value from a request, as IDOR review hints.
 * `analyze` parses the identifier word list once. It then walks each `DATA_ACCESS` fact and skips
 * any with non-empty details. From the rest it keeps only request origins, and when
 * `requireIdentifierName` is on, only those whose name passes `identifier`. Each fact with at
 * least one kept origin yields one finding, with taint evidence and the first kept origin's name.
 * One `Anchors` instance is shared by every finding in a single `analyze` call.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.SecurityFact;
import io.lorlato.analysis.java.facts.SecurityKind;
import io.lorlato.analysis.java.facts.ValueOrigin;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * {@code java.security.request-id-access}: a request value used for data access in a method that
 * shows no authorization or ownership signal, the typical IDOR shape. This is a <em>review hint</em>,
 * never a verdict. By default only identifier-like request values trigger (see the
 * {@code requireIdentifierName} parameter).
 */
public final class RequestIdAccessDetector implements Detector {
    public static final String ID = "java.security.request-id-access";

    /**
     * Default for `identifierWords`; user-supplied lists are trimmed and lowercased in `analyze`
     * before matching.
     */
    private static final String WORDS = "id,ids,no,nos,num,number,cd,code,key,seq,uuid,uid,bango,bangou";

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "A request identifier used for data access in a method without any authorization or ownership signal "
                    + "(IDOR review hint).",
            List.of("java.taint.intra-procedural.v1", "java.types.resolved.v1"),
            List.of(
                    ParameterSpec.bool("requireIdentifierName", true,
                            "Only report request values whose name looks like an identifier (see identifierWords)."),
                    new ParameterSpec("identifierWords", ParameterSpec.Type.STRING, List.of(), null, null,
                            WORDS, false,
                            "Comma-separated last words of identifier names (orderId, kokyakuNo, shohinCd).")),
            List.of("api", "value", "source", "sourceKind", "sourceName", "sources", "validated", "identifier"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    /** A name reads as an identifier when the last word of the camel-case name is on the list. */
    static boolean identifier(String name, Set<String> words) {
        // Null or blank names never count as identifiers, so unnamed request origins are dropped
        // whenever `requireIdentifierName` is true.
        if (name == null || name.isBlank()) return false;
        var parts = SecuritySupport.words(name);
        // The emptiness check guards the last-element lookup. For example, if `words` splits
        // `orderId` into `order` and `id`, only `id` is checked against the set.
        return !parts.isEmpty() && words.contains(parts.get(parts.size() - 1));
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        // Ends the analysis with no findings when resolved type facts are not available.
        if (!PatternSupport.typesAvailable(facts, sink)) return;
        boolean requireName = params.getBoolean("requireIdentifierName");
        Set<String> words = new LinkedHashSet<>();
        // For example, " ID, ,no,id" becomes {id, no}: blank entries are filtered out and the set
        // drops the duplicate.
        Arrays.stream(params.getString("identifierWords").split(","))
                .map(w -> w.trim().toLowerCase(Locale.ROOT)).filter(w -> !w.isEmpty()).forEach(words::add);
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();

        for (SecurityFact f : SecuritySupport.facts(facts, SecurityKind.DATA_ACCESS)) {
            if (cancel.shouldStop()) return;
            // Only facts with empty details are considered; any fact carrying details is never
            // reported here.
            if (!f.details().isEmpty()) continue;
            // With `requireName` false, every request origin qualifies whatever its name.
            List<ValueOrigin> relevant = f.origins().stream()
                    .filter(o -> o.kind().request()
                            && (!requireName || identifier(o.name(), words)))
                    .toList();
            if (relevant.isEmpty()) continue;
            Map<String, Object> ev = SecuritySupport.taintEvidence(f, relevant);
            // Only the first relevant origin names the identifier, here and in the anchor key,
            // while the origin locations list all relevant origins.
            ev.put("identifier", relevant.get(0).name());
            sink.finding(SecuritySupport.finding(facts, f, "idor",
                    SecuritySupport.container(facts, f),
                    SecuritySupport.originLocations(facts, relevant),
                    ev, "REQUEST_ID_ACCESS",
                    anchors.of(f.memberSignature() + "|idor|" + f.api() + "|" + relevant.get(0).name())));
        }
    }
}
