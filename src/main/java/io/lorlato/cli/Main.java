/*
 * Parses the arguments into detector ids, ID.NAME parameter values, an optional base file and
 * input files, then hands the ids and values to Engine, which checks them when it is built. With
 * --list it prints the selected detectors and their parameters and reads no files. Otherwise it
 * reads every FILE as UTF-8, runs Engine.analyze on it with the base text, and prints one
 * formatted line per report. Usage problems from the argument loop, the Engine constructor or file
 * reading all arrive as Engine.UsageException and become a message on err with result 2.
 */
package io.lorlato.cli;

import io.lorlato.engine.Engine;
import io.lorlato.rules.catalog.BuiltinDetectors;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.ParameterSpec;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The command line: {@code lorlato [--detector ID]... [--param ID.NAME=VALUE]... [--base OLD_FILE] FILE...} and
 * {@code lorlato --list}. Prints one line per result; exits 0 when it ran, 2 on a usage error.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    public static int run(String[] args, PrintStream out, PrintStream err) {
        List<String> ids = new ArrayList<>();
        Map<String, String> params = new LinkedHashMap<>();
        List<String> files = new ArrayList<>();
        String base = null;
        boolean list = false;
        try {
            for (int i = 0; i < args.length; i++) {
                String a = args[i];
                switch (a) {
                    case "--list" -> list = true;
                    // The ++i consumes the option's value so the loop does not treat it as a file;
                    // value() throws when the option is the last argument.
                    case "--detector" -> ids.add(value(args, ++i, a));
                    case "--base" -> base = value(args, ++i, a);
                    case "--param" -> {
                        String p = value(args, ++i, a);
                        int eq = p.indexOf('=');
                        if (eq < 0) {
                            throw new Engine.UsageException("--param needs ID.NAME=VALUE: " + p);
                        }
                        // The split is at the first '=', so a value may itself contain '=', and a
                        // repeated key keeps its last value; e.g. --param x.limit=a=b stores key
                        // x.limit with value a=b.
                        params.put(p.substring(0, eq), p.substring(eq + 1));
                    }
                    default -> {
                        // Any argument not starting with -- is taken as a file, including a lone
                        // '-'.
                        if (a.startsWith("--")) {
                            throw new Engine.UsageException("unknown option: " + a);
                        }
                        files.add(a);
                    }
                }
            }
            // The Engine is built before --list is honoured, so an unknown --detector or --param
            // fails even when only listing, and --list shows only the chosen detectors, or every
            // catalog entry when no --detector is given.
            Engine engine = new Engine(BuiltinDetectors.all(), ids, params);
            if (list) {
                engine.selected().forEach(d -> list(d.descriptor(), out));
                return 0;
            }
            if (files.isEmpty()) {
                throw new Engine.UsageException("usage: lorlato [--detector ID]... [--param ID.NAME=VALUE]... "
                        + "[--base OLD_FILE] FILE... | --list");
            }
            // One base text is passed with every file, so a base is allowed only with a single
            // file.
            if (base != null && files.size() != 1) {
                throw new Engine.UsageException("--base goes with exactly one FILE");
            }
            // The base is read once, before the loop; a read failure becomes a usage error in
            // read().
            String baseText = base == null ? null : read(base);
            for (String file : files) {
                for (Engine.Report r : engine.analyze(file, read(file), baseText)) {
                    out.println(format(r));
                }
            }
            return 0;
        } catch (Engine.UsageException e) {
            err.println("lorlato: " + e.getMessage());
            return 2;
        }
    }

    private static String value(String[] args, int i, String option) {
        if (i >= args.length) {
            throw new Engine.UsageException(option + " needs a value");
        }
        return args[i];
    }

    private static String read(String file) {
        try {
            // I/O errors and runtime errors such as an invalid path turn into UsageException, so
            // an unreadable file ends the run with status 2, while lines already printed for
            // earlier files stay printed.
            return Files.readString(Path.of(file), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw new Engine.UsageException("cannot read " + file + ": " + e.getMessage());
        }
    }

    /** "path:line:column: detector-id" and the evidence kind and evidence, or LIMITATION / NOTE, code, message. */
    public static String format(Engine.Report r) {
        String where = r.path() + ":" + (r.range() == null ? "1:1" : r.range().startLine + ":" + r.range().startColumn);
        String what = r.finding() != null ? r.finding().evidenceKind() + " " + r.finding().evidence()
                : r.kind() + " " + r.code() + " " + r.message();
        return where + ": " + r.detectorId() + " " + what;
    }

    private static void list(DetectorDescriptor d, PrintStream out) {
        out.println(d.id() + " " + d.version() + " " + d.description());
        for (ParameterSpec p : d.parameters()) {
            // A list default, as enum-list specs carry, is shown comma-joined, so [a, b] prints as
            // a,b.
            Object value = p.defaultValue() instanceof List<?> l ? String.join(",", l.stream().map(String::valueOf).toList())
                    : p.defaultValue();
            // The "of" part appears only when allowed values exist and the "in" part only when min
            // is set, with max printed beside it.
            out.println("    " + p.name() + " (" + p.type() + ") default " + value
                    + (p.allowedValues().isEmpty() ? "" : " of " + String.join(",", p.allowedValues()))
                    + (p.min() == null ? "" : " in " + p.min() + ".." + p.max()) + ": " + p.description());
        }
    }
}
