/*
 * Runs the command-line entry point in-process on files written to a temporary directory and
 * captures the exit code, standard output and standard error as strings. The tests cover a file
 * with a syntax error that turns into a limitation line, the detector listing, and usage errors
 * that exit with 2.
 */
package io.lorlato.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path dir;

    /** Runs the command line; returns exit code, then standard output and standard error. */
    String[] run(String... args) {
        // Both streams go to UTF-8 PrintStreams with autoflush and are read back with the same
        // charset.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int code = Main.run(args, new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8));
        return new String[] {String.valueOf(code), out.toString(StandardCharsets.UTF_8),
                err.toString(StandardCharsets.UTF_8)};
    }

    Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void syntaxErrorFileGivesTypesUnavailableLine() throws Exception {
        // equals(1) lacks its semicolon. The run still exits 0 and prints one TYPES_UNAVAILABLE
        // limitation line at 1:1.
        Path x = file("X.java", "class X { boolean f(String s) { return s.equals(1) } }");
        String[] r = run("--detector", "java.call.equals", x.toString());
        assertEquals("0", r[0]);
        assertEquals(x + ":1:1: java.call.equals LIMITATION TYPES_UNAVAILABLE static types are not resolved "
                + "(syntax-only analysis); this rule needs them", r[1].strip());
    }

    @Test
    void listPrintsEveryDetectorWithDefaults() {
        String[] r = run("--list");
        assertEquals("0", r[0]);
        // Detector lines start at column 1 and their parameter lines are indented, so counting the
        // unindented lines counts the detectors: 55.
        assertEquals(55, r[1].lines().filter(l -> !l.startsWith(" ")).count());
        assertTrue(r[1].contains("    check (ENUM) default UNRELATED_VALUE_TYPES"));
    }

    @Test
    void usageErrorsExitTwoNamingTheCulprit() throws Exception {
        Path x = file("X.java", "class X {}");
        // The first entry of each row is the text expected in standard error, and the rest are the
        // arguments.
        String[][] cases = {
            {"unknown detector: java.nope", "--detector", "java.nope", x.toString()},
            {"unknown parameter: java.call.equals.nope", "--param", "java.call.equals.nope=1", x.toString()},
            {"NOPE", "--param", "java.call.equals.check=NOPE", x.toString()},
            {"java.array.duplicate-reference.minElements: 1", "--param", "java.array.duplicate-reference.minElements=1",
                x.toString()},
            {"java.array.duplicate-reference.minElements: x", "--param", "java.array.duplicate-reference.minElements=x",
                x.toString()},
            {"ignoreLiterals: yes", "--param", "java.array.duplicate-reference.ignoreLiterals=yes", x.toString()},
            {"ORDER", "--param", "java.array.duplicate-reference.referenceKinds=PARAMETER,ORDER", x.toString()},
            {"cannot read " + dir.resolve("Missing.java"), dir.resolve("Missing.java").toString()},
        };
        for (String[] c : cases) {
            String[] args = java.util.Arrays.copyOfRange(c, 1, c.length);
            String[] r = run(args);
            // Each case must exit with 2 and print exactly one stderr line naming the bad input.
            // The cases are an unknown id, a bad enum or number, a minElements of 1, and a file
            // that cannot be read.
            assertEquals("2", r[0], String.join(" ", args));
            assertTrue(r[2].contains(c[0]), r[2]);
            assertEquals(1, r[2].lines().count());
        }
    }
}
