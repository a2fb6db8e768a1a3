/*
 * Checks the requested detector ids and ID.NAME parameter values once, in the constructor, and
 * builds a DetectorParameters for each selected detector from parsed user values or spec defaults.
 * analyze chooses the fact model by path: a Java file gets facts for its text and, when given, its
 * base text; an XML file is read as a mapper and, if one is found, is paired with a JavaFileFacts
 * built from the raw text. run gives the input only to selected detectors whose descriptor names
 * that fact model, and its sink turns their findings, limitations and notes into Report rows in
 * the order they are reported.
 */
package io.lorlato.engine;

import io.lorlato.analysis.java.JavaFactExtractor;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.mybatis.MapperFacts;
import io.lorlato.analysis.mybatis.MapperReader;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.CancelToken;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.SourceRange;
import io.lorlato.api.SourceText;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorFinding;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the selected detectors on files: builds each file's facts (Java facts for .java files, mapper facts for
 * mapper .xml files), each detector's checked parameters, and collects what the detectors report.
 */
public final class Engine {

    /**
     * run compares these strings with DetectorDescriptor.factModel(); a detector whose model
     * matches neither is never invoked.
     */
    public static final String JAVA_FACTS = "java-facts-1";
    public static final String MAPPER_FACTS = "mapper-xml-facts-1";

    /** One result: a FINDING (with its finding), a LIMITATION or a NOTE (with code and message). */
    public record Report(String path, String detectorId, String kind, SourceRange range, DetectorFinding finding,
            String code, String message) {
    }

    /** A usage error: an unknown detector or parameter, or a value outside its type, range or allowed values. */
    public static final class UsageException extends RuntimeException {
        public UsageException(String message) {
            super(message);
        }
    }

    /**
     * Holds detectors in catalog order, not in --detector order; parameters gets one entry per
     * selected detector, keyed by detector id.
     */
    private final List<Detector> selected = new ArrayList<>();
    private final Map<String, DetectorParameters> parameters = new LinkedHashMap<>();

    /**
     * @param ids the detectors to run (all when empty)
     * @param values parameter values by "detectorId.name"
     */
    public Engine(List<Detector> detectors, List<String> ids, Map<String, String> values) {
        Map<String, Detector> byId = new LinkedHashMap<>();
        // If two detectors share an id, the later one replaces the earlier one in this lookup.
        detectors.forEach(d -> byId.put(d.descriptor().id(), d));
        for (String id : ids) {
            if (!byId.containsKey(id)) {
                throw new UsageException("unknown detector: " + id);
            }
        }
        for (String key : values.keySet()) {
            // The key is split at its last dot, so a detector id may contain dots but a parameter
            // name cannot; e.g. a.b.limit means detector a.b and name limit, and a key without a
            // dot is rejected as unknown.
            int dot = key.lastIndexOf('.');
            Detector d = dot < 0 ? null : byId.get(key.substring(0, dot));
            if (d == null || d.descriptor().parameters().stream().noneMatch(p -> p.name().equals(key.substring(dot + 1)))) {
                throw new UsageException("unknown parameter: " + key);
            }
        }
        for (Detector d : detectors) {
            // The catalog drives this loop, so detector order comes from the catalog and a
            // repeated --detector id selects its detector once.
            if (ids.isEmpty() || ids.contains(d.descriptor().id())) {
                selected.add(d);
                Map<String, Object> params = new LinkedHashMap<>();
                for (ParameterSpec spec : d.descriptor().parameters()) {
                    String key = d.descriptor().id() + "." + spec.name();
                    // An unset parameter takes the spec's default as it is; only user-given values
                    // go through parse.
                    params.put(spec.name(), values.containsKey(key) ? parse(key, spec, values.get(key))
                            : spec.defaultValue());
                }
                parameters.put(d.descriptor().id(), new DetectorParameters(params));
            }
        }
    }

    /** A user's value checked against the spec's type, min and max, and allowed values. */
    static Object parse(String key, ParameterSpec spec, String value) {
        String bad = "bad value for " + key + ": " + value;
        switch (spec.type()) {
            case INTEGER -> {
                long v;
                try {
                    // Surrounding spaces are trimmed, and the value is kept as a Long, which
                    // DetectorParameters.getInt later narrows.
                    v = Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    throw new UsageException(bad + " (not an integer)");
                }
                // && binds tighter than ||, so each bound is tested only when it is present; e.g.
                // with min 1 and max 10, the value 0 fails and 10 passes.
                if (spec.min() != null && v < spec.min() || spec.max() != null && v > spec.max()) {
                    throw new UsageException(bad + " (allowed " + spec.min() + ".." + spec.max() + ")");
                }
                return v;
            }
            case BOOLEAN -> {
                // The test is case-sensitive, so only lowercase true and false get through to
                // Boolean.valueOf.
                if (!value.equals("true") && !value.equals("false")) {
                    throw new UsageException(bad + " (true or false)");
                }
                return Boolean.valueOf(value);
            }
            case ENUM -> {
                if (!spec.allowedValues().contains(value)) {
                    throw new UsageException(bad + " (allowed " + String.join(", ", spec.allowedValues()) + ")");
                }
                return value;
            }
            case ENUM_LIST -> {
                // A blank value means an empty list; otherwise it is split on commas and trimmed,
                // so " a, b" gives [a, b], and "a,,b" yields an empty entry that fails unless ""
                // is allowed.
                List<String> list = value.isBlank() ? List.of()
                        : Arrays.stream(value.split(",")).map(String::trim).toList();
                for (String v : list) {
                    if (!spec.allowedValues().contains(v)) {
                        throw new UsageException(bad + " (allowed " + String.join(", ", spec.allowedValues()) + ")");
                    }
                }
                return list;
            }
            default -> {
                // STRING values are returned as given, with no check.
                return value;
            }
        }
    }

    public List<Detector> selected() {
        return selected;
    }

    /** Runs the selected detectors on one file; baseText is the file's old version, or null. */
    public List<Report> analyze(String path, String text, String baseText) {
        List<Report> reports = new ArrayList<>();
        // A path that is neither Java nor XML produces an empty list.
        if (ReviewableFiles.isJava(path)) {
            JavaFileFacts facts = JavaFactExtractor.extract(path, text);
            // Only Java files use the base text, and it is parsed under the new file's path; XML
            // files ignore baseText.
            JavaFileFacts base = baseText == null ? null : JavaFactExtractor.extract(path, baseText);
            run(JAVA_FACTS, new DetectorInput(facts, base, List.of()), path, reports);
        } else if (ReviewableFiles.isXml(path)) {
            MapperFacts mapper = MapperReader.read(path, text);
            // When MapperReader returns null, no detector runs for the file.
            if (mapper != null) {
                JavaFileFacts facts = new JavaFileFacts(path, new SourceText(text, null), AnalysisQuality.RESOLVED);
                run(MAPPER_FACTS, new DetectorInput(facts, null, List.of(mapper)), path, reports);
            }
        }
        return reports;
    }

    private void run(String factModel, DetectorInput input, String path, List<Report> reports) {
        // This token never requests cancellation, so each detector runs to its end.
        CancelToken cancel = () -> false;
        for (Detector d : selected) {
            if (!d.descriptor().factModel().equals(factModel)) {
                continue;
            }
            String id = d.descriptor().id();
            // parameters.get(id) has an entry here because the constructor stored one for every
            // selected detector.
            d.analyze(input, parameters.get(id), new FindingSink() {
                @Override
                public void finding(DetectorFinding f) {
                    // A finding is placed at its primary range; limitations and notes carry
                    // whatever range the detector passes.
                    reports.add(new Report(path, id, "FINDING", f.primary(), f, null, null));
                }

                @Override
                public void limitation(String code, String message, SourceRange range) {
                    reports.add(new Report(path, id, "LIMITATION", range, null, code, message));
                }

                @Override
                public void note(String code, String message, SourceRange range) {
                    reports.add(new Report(path, id, "NOTE", range, null, code, message));
                }
            }, cancel);
        }
    }
}
