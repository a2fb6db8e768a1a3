/*
 * Reports request data that reaches one configured kind of sink: a file path, a redirect target,
 * an OS command, HTML output or an outgoing request. One run handles a single `sink` value. That
 * value is passed to `SecurityKind.valueOf`, so each SINKS entry must name a SecurityKind
 * constant. Facts are dropped when validated (unless `includeValidated`), when HTML output
 * declares a non-markup content type, or when no injectable request origin remains.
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

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Request data written to a dangerous sink: a path, a redirect, a command or HTML. */
public final class TaintedSinkDetector implements Detector {

    public static final String ID = "java.security.tainted-sink";

    /**
     * These must match SecurityKind constant names exactly; `valueOf` throws
     * IllegalArgumentException for any other string.
     */
    private static final List<String> SINKS =
        List.of("FILE_PATH", "REDIRECT", "COMMAND", "HTML_OUTPUT", "SSRF");

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
        ID,
        "1.1.0",
        "Request text in a file path, the start of a redirect target, an OS command "
            + "or HTML written to the response.",
        List.of("java.taint.intra-procedural.v1",
            "java.types.resolved.v1"),
        List.of(
            ParameterSpec.enumOf("sink", "FILE_PATH", SINKS, "Which kind of call to report."),
            ParameterSpec.bool("includeValidated", false,
                "Also report values that were checked against an allow-list or pattern.")),
        List.of("api", "value", "source", "sourceKind", "sourceName", "sources",
            "validated", "sink"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    /** True when a declared content type of the response is neither HTML, XML nor SVG. */
    static boolean notHtml(SecurityFact f) {
        // Any single non-markup contentType detail is enough to return true. For example,
        // "contentType=application/json" returns true, while "contentType=text/html;
        // charset=UTF-8" does not. With no contentType detail the method returns false, so the
        // output is still reported.
        for (String d : f.details()) {
            if (d.startsWith("contentType=")) {
                String t = d.substring("contentType=".length()).toLowerCase(Locale.ROOT);
                if (!(t.contains("html") || t.contains("xml") || t.contains("svg"))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void analyze(
        DetectorInput input,
        DetectorParameters params,
        FindingSink sink,
        CancelToken cancel) {

        JavaFileFacts facts = input.facts();
        if (!PatternSupport.typesAvailable(facts, sink)) {
            return;
        }
        // Exactly one sink kind is analyzed per run. Checking several kinds requires separate runs
        // with different parameters.
        String kind = params.getEnum("sink");
        boolean includeValidated = params.getBoolean("includeValidated");
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();

        for (SecurityFact f : SecuritySupport.facts(facts, SecurityKind.valueOf(kind))) {
            if (cancel.shouldStop()) {
                return;
            }
            if (f.validated() && !includeValidated) {
                continue;
            }
            // The content-type exemption applies only to HTML output; other sinks ignore the
            // details.
            if (kind.equals("HTML_OUTPUT") && notHtml(f)) {
                continue;
            }
            // Unlike the SQL detector, there is no origin parameter here: only injectable values
            // from the request count.
            List<ValueOrigin> relevant = f.origins().stream()
                .filter(o -> o.kind().request() && o.injectable())
                .toList();
            if (relevant.isEmpty()) {
                continue;
            }
            Map<String, Object> ev = SecuritySupport.taintEvidence(f, relevant);
            // Added after `taintEvidence`, which completes the evidence keys declared in the
            // descriptor.
            ev.put("sink", kind);
            // The rule label is the lowercase kind (e.g. "file_path"), and the finding kind is the
            // enum name itself.
            sink.finding(SecuritySupport.finding(
                facts, f, kind.toLowerCase(Locale.ROOT),
                SecuritySupport.container(facts, f),
                SecuritySupport.originLocations(facts, relevant),
                ev,
                kind,
                anchors.of(f.memberSignature() + "|" + kind + "|" + f.api() + "|" + ev.get("value"))));
        }
    }
}
