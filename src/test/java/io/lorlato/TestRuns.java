package io.lorlato;

import io.lorlato.cli.Main;
import io.lorlato.engine.Engine;
import io.lorlato.rules.catalog.BuiltinDetectors;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Runs detectors through the engine on source texts and gives the lines the command line prints. */
public final class TestRuns {

    private TestRuns() {
    }

    /** The lines for one file; params are "NAME=VALUE" of the detector. */
    public static List<String> lines(String path, String text, String detector, String... params) {
        // Without a base version.
        return linesWithBase(path, null, text, detector, params);
    }

    /** The same with the file's old version (null for none). */
    public static List<String> linesWithBase(String path, String base, String text, String detector,
            String... params) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String p : params) {
            // Each param must contain '='. It is split at the first '=', so the value may itself
            // contain '='. The key is prefixed with the detector id, for example "check=XXE"
            // becomes the key of this detector's check.
            values.put(detector + "." + p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        // Only the named detector runs.
        Engine engine = new Engine(BuiltinDetectors.all(), List.of(detector), values);
        return engine.analyze(path, text, base).stream().map(Main::format).toList();
    }
}
