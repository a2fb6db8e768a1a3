/*
 * Tests three container detectors, each on one body placed in method m: repeated references in an
 * element list, numbered-name families with repeats and gaps, and JDBC placeholders against their
 * bindings. Tests pin the first line exactly or by fragments, then check the notes and limitations
 * that replace findings, and how parameters widen or narrow reporting. The helpers are shared:
 * `method` builds the text, `run` picks a detector, and `only` insists on one line.
 */
package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

class ContainerCollectorTest {

    static final String ARRAY = "java.array.duplicate-reference";
    static final String SEQUENCE = "java.sequence.duplicate-and-gap";
    static final String JDBC = "java.jdbc.placeholder-binding";

    static String method(String params, String body) {
        return "import java.sql.*;\nclass X {\n    int f;\n    Object m(" + params + ") throws Exception {\n"
                + body + "\n        return null;\n    }\n}\n";
    }

    static List<String> run(String params, String body, String detector, String... values) {
        return TestRuns.lines("X.java", method(params, body), detector, values);
    }

    static String only(List<String> lines) {
        assertEquals(1, lines.size(), lines.toString());
        return lines.get(0);
    }

    @Test
    void arrayWithRepeatedVariableIsReported() {
        // a is repeated at indices 0 and 2, and f and this.f count as the same field, giving a
        // second line for indices 3 and 4. The first line's column 27 is the second a: eight
        // spaces and "int[] x = { " reach column 20, then "a, b, " adds six.
        List<String> lines = run("int a, int b", "        int[] x = { a, b, a, f, this.f };", ARRAY);
        assertEquals(2, lines.size(), lines.toString());
        String line = lines.get(0);
        assertTrue(line.startsWith("X.java:5:27: java.array.duplicate-reference ARRAY_DUPLICATE_REFERENCE "
                + "{symbolIdentity="), line);
        // Element indices are zero-based and display positions one-based.
        assertTrue(line.contains("symbolDisplay=a, elementIndices=[0, 2], displayPositions=[1, 3], arrayLength=5"), line);
        assertTrue(line.contains("referenceKind=PARAMETER, identityQuality=RESOLVED, arrayType=int[], "
                + "containerId=X#m(int,int)/array@"), line);
        assertTrue(lines.get(1).contains("symbolDisplay=f, elementIndices=[3, 4]"), lines.get(1));
        assertEquals(List.of(), run("int a, int b", "        int[] x = { a, b, 1 };", ARRAY));
    }

    @Test
    void arrayReceiverConstantQualityAndRecovery() {
        // o.f with a receiver not proven gives only a note, and o.f is not counted as a reference.
        String unproven = only(run("X o, int a", "        int[] x = { o.f, a, 2 };", ARRAY));
        assertTrue(unproven.endsWith("NOTE RECEIVER_UNPROVEN o.f: receiver not proven, excluded by definition"));
        String constant = "        final int k = 1;\n        int[] x = { k, a, k };";
        // The repeated final local k is skipped as a compile-time constant by default, and
        // reported once that exclusion is off.
        assertEquals(List.of(), run("int a", constant, ARRAY));
        assertTrue(only(run("int a", constant, ARRAY, "ignoreCompileTimeConstants=false")).contains("symbolDisplay=k"));
        String missingType = "        Object[] x = { u, v, u };";
        // The undeclared type Unknown leaves u with RECOVERED identity, below the default
        // RESOLVED, so a limitation replaces the finding; lowering the minimum restores it.
        assertTrue(run("Unknown u, Unknown v", missingType, ARRAY).get(0)
                .endsWith("LIMITATION IDENTITY_QUALITY_INSUFFICIENT u has RECOVERED identity; rule requires RESOLVED"));
        assertTrue(only(run("Unknown u, Unknown v", missingType, ARRAY, "minIdentityQuality=RECOVERED"))
                .contains("identityQuality=RECOVERED"));
        // An empty element makes the initializer malformed, and only the limitation is printed
        // even though a is repeated.
        assertTrue(only(run("int a, int b", "        int[] x = { a, b, , a };", ARRAY))
                .endsWith("LIMITATION CONTAINER_MALFORMED array initializer was recovered by the parser"));
    }

    @Test
    void numberedFamilyWithRepeatAndGapIsReported() {
        String params = "int val1, int val2, int val3, int val4, int val5";
        // val2 appears twice and val3 is missing, so both lists are filled. Column 33 is the
        // second val2: column 21 plus "val1, " and "val2, ".
        String line = only(run(params, "        int[] x = { val1, val2, val2, val4, val5 };", SEQUENCE));
        assertTrue(line.startsWith("X.java:5:33: java.sequence.duplicate-and-gap NUMBERED_SEQUENCE {familyPrefix=val, "
                + "familySize=5, duplicatedNumbers=[2], missingNumbers=[3], symbolDisplay=val2, elementIndices=[1, 2], "
                + "displayPositions=[2, 3], containerKind=ARRAY_INITIALIZER, containerId=X#m("), line);
        assertEquals(List.of(), run(params, "        int[] x = { val1, val2, val3, val4, val5 };", SEQUENCE));
        // The same family inside an addition chain and inside call arguments is reported too, with
        // its own container kind.
        assertTrue(only(run(params, "        int s = val1 + val2 + val2 + val4 + val5;", SEQUENCE))
                .contains("containerKind=ADDITION_CHAIN"));
        assertTrue(only(run(params, "        java.util.List.of(val1, val2, val2, val4, val5);", SEQUENCE))
                .contains("containerKind=METHOD_ARGUMENTS"));
    }

    @Test
    void numberedFamilyLeadingZerosAndRequireBoth() {
        String zeros = "int val01, int val02, int val03, int val04, int val05";
        String body = "        int[] x = { val01, val02, val02, val04, val05 };";
        // Zero-padded numbers do not form a family until allowLeadingZeros is set; then 3 is again
        // the missing number.
        assertEquals(List.of(), run(zeros, body, SEQUENCE));
        assertTrue(only(run(zeros, body, SEQUENCE, "allowLeadingZeros=true")).contains("missingNumbers=[3]"));
        String params = "int val1, int val2, int val3, int val4, int val5";
        String noGap = "        int[] x = { val1, val2, val2, val3, val4, val5 };";
        // Repeating val2 with nothing missing gives no line until the requirement for both a
        // repeat and a gap is turned off.
        assertEquals(List.of(), run(params, noGap, SEQUENCE));
        assertTrue(only(run(params, noGap, SEQUENCE, "requireDuplicateAndGap=false")).contains("missingNumbers=[]"));
    }

    @Test
    void bindingBeyondPlaceholdersIsReported() {
        String body = "        PreparedStatement ps = c.prepareStatement(\"select * from t where a = ? and b = '?'\");\n"
                + "        ps.setString(1, s);\n        ps.setString(2, s);";
        // The second ? sits inside quotes and is not counted, so there is one placeholder and
        // index 2 is excess. The line is 7, the `setString(2, s)` call.
        assertEquals("X.java:7:9: java.jdbc.placeholder-binding JDBC_PLACEHOLDER {sql=select * from t where a = ? "
                + "and b = '?', placeholderCount=1, boundIndices=[1, 2], excessIndices=[2], unboundIndices=[], "
                + "statementVariable=ps}", only(run("Connection c, String s", body, JDBC)));
        // With both markers unquoted, two placeholders match two bindings and nothing is reported.
        assertEquals(List.of(), run("Connection c, String s", body.replace("'?'", "?"), JDBC));
    }

    @Test
    void jdbcConstantsComputedIndexAndUnbound() {
        String params = "Connection c, String s, int i";
        String unbound = "        final String q = \"update t set a = ? where b = ?\";\n"
                + "        PreparedStatement ps;\n        ps = c.prepareStatement(q);\n        ps.setString(1, s);";
        // The SQL comes from a final local and is assigned to ps on a separate line, and still two
        // placeholders with only index 1 bound leave 2 unbound.
        assertTrue(only(run(params, unbound, JDBC)).contains("excessIndices=[], unboundIndices=[2]"));
        assertEquals(List.of(), run(params, unbound, JDBC, "reportUnboundPlaceholders=false"));
        // A run-time index or concatenated SQL turns the check into a note.
        assertTrue(only(run(params, unbound.replace("setString(1", "setString(i"), JDBC))
                .endsWith("NOTE SQL_DYNAMIC_INDEX parameter index computed at run time; statement not checked"));
        String built = "        PreparedStatement ps = c.prepareCall(\"select \" + s);\n        ps.setInt(1, i);";
        assertTrue(only(run(params, built, JDBC)).endsWith("NOTE SQL_NOT_CONSTANT SQL text is built at run time; "
                + "not checked"));
    }
}
