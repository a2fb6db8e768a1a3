/*
 * Reports assignments to fields of request-handling components, for each recorded field write
 * whose component kind is enabled in the `components` parameter. `analyze` walks
 * `facts.patterns().fieldWrites()` and builds evidence for each write: field name, simple type
 * names, a display label for the component, and the method part of the member signature. When the
 * field's declaration range is known, it is added as a related location. Quality is `SYNTAX_ONLY`
 * when the file facts are syntax-only and `RESOLVED` otherwise.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.FieldWriteFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.Location;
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
 * {@code java.field.request-state}: an assignment to an instance field of a servlet, filter, Struts
 * action, Spring controller or raw {@code HttpHandler} while a request is handled. These components
 * are shared, so a value stored in a field can leak between requests and threads.
 */
public final class RequestStateDetector implements Detector {
    public static final String ID = "java.field.request-state";

    /**
     * Serves as both the allowed values and the default of the `components` parameter, so all five
     * kinds are checked unless the configuration narrows them.
     */
    private static final List<String> COMPONENTS = List.of(
            "SERVLET", "FILTER", "STRUTS_ACTION", "SPRING_CONTROLLER", "HTTP_HANDLER");

    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "Instance fields of servlets, filters, Struts actions, Spring controllers and HTTP handlers assigned "
                    + "while a request is handled.",
            List.of("java.ast.declarations.v1"),
            List.of(
                    ParameterSpec.enumList("components", COMPONENTS, COMPONENTS,
                            "Which kinds of shared components to check.")),
            List.of("field", "fieldType", "component", "method", "className"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        List<String> components = params.getEnumList("components");
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();

        for (FieldWriteFact w : facts.patterns().fieldWrites()) {
            if (cancel.shouldStop()) return;
            if (!components.contains(w.component())) continue;
            // Keeps the text after the first '#'; for example "a.B#doGet(x)" gives "doGet(x)".
            // Without a '#', `indexOf` returns -1 and the whole signature is kept.
            String method = w.memberSignature().substring(w.memberSignature().indexOf('#') + 1);
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("field", w.field());
            ev.put("fieldType", PatternSupport.simple(w.fieldType()));
            // `default` labels `HTTP_HANDLER`, and also any other component value that passed the
            // contains filter.
            ev.put("component", switch (w.component()) {
                case "SERVLET" -> "Servlet";
                case "FILTER" -> "Filter";
                case "STRUTS_ACTION" -> "Struts Action";
                case "SPRING_CONTROLLER" -> "Spring Controller";
                default -> "HttpHandler";
            });
            ev.put("method", method);
            ev.put("className", PatternSupport.simple(w.declaringType()));
            // A write with no recorded field range gets no related location rather than failing.
            List<Location> related = w.fieldRange() == null ? List.of()
                    : List.of(PatternSupport.related(facts, w.fieldRange(), "field declared here"));
            // The finding key appends the write's start offset, so two writes in one method stay
            // distinct. The anchor key uses only signature and field name, so repeated writes of
            // one field in a method share anchor input.
            sink.finding(PatternSupport.finding(
                    w.memberSignature(),
                    w.memberSignature() + "/request-state@" + w.range().startOffset,
                    w.range(),
                    w.range(),
                    related,
                    ev,
                    facts.quality() == AnalysisQuality.SYNTAX_ONLY
                            ? AnalysisQuality.SYNTAX_ONLY
                            : AnalysisQuality.RESOLVED,
                    "REQUEST_STATE_IN_SHARED_FIELD",
                    anchors.of(w.memberSignature() + "|" + w.field())));
        }
    }
}
