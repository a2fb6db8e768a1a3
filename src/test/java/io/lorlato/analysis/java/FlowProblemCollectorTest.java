package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

class FlowProblemCollectorTest {

    private static final String ID = "java.flow.compiler-analysis";

    private static List<String> lines(String source, String... params) {
        // With three import lines first, line n of the given source becomes line n + 3 of X.java.
        return TestRuns.lines("X.java", "import java.io.*;\nimport java.sql.*;\nimport java.util.*;\n" + source, ID,
                params);
    }

    @Test
    void reportsLeaksNullsAndUnlikelyArgumentsFromJdtProblems() {
        String source = """
                class X {
                    void leak() throws IOException { InputStream in = new FileInputStream("x"); in.read(); }
                    int nul() { String s = null; return s.length(); }
                    int unbox() { Integer i = null; return i; }
                    boolean unlikely(List<String> l, Map<String, Integer> m) { return l.contains(m.get("a")); }
                    void closed() throws IOException { try (InputStream in = new FileInputStream("x")) { in.read(); } }
                }
                """;
        assertEquals(List.of(
                "X.java:5:50: " + ID + " RESOURCE_LEAK {variable=in, type=InputStream, problem=RESOURCE_NEVER_CLOSED, "
                        + "message=Resource leak: 'in' is never closed, origin=new FileInputStream(\"x\"), call=-, "
                        + "argument=-, argumentType=-, collectionType=-}",
                "X.java:6:41: " + ID + " NULL_DEREFERENCE {variable=s, type=String, problem=NULL_VARIABLE, "
                        + "message=Null pointer access: The variable s can only be null at this location, origin=-, "
                        + "call=-, argument=-, argumentType=-, collectionType=-}",
                "X.java:7:44: " + ID + " NULL_DEREFERENCE {variable=i, type=Integer, problem=NULL_UNBOXING, "
                        + "message=Null pointer access: This expression of type Integer is null but requires "
                        + "auto-unboxing, origin=-, call=-, argument=-, argumentType=-, collectionType=-}",
                "X.java:8:82: " + ID + " UNLIKELY_ARGUMENT {variable=-, type=Integer, problem=UNLIKELY_ARGUMENT, "
                        + "message=Unlikely argument type Integer for contains(Object) on a Collection<String>, "
                        + "origin=-, call=l.contains(m.get(\"a\")), argument=<m.get(\"a\")>, argumentType=Integer, "
                        + "collectionType=java.util.List}"),
                lines(source));
    }

    @Test
    void potentialLeaksKeepJdbcProducersOrAllOrNone() {
        String source = """
                class X {
                    void jdbc(Connection c, boolean b) throws SQLException {
                        Statement s = c.createStatement();
                        if (b) return;
                        s.close();
                    }
                    void file(boolean b) throws IOException {
                        InputStream in = new FileInputStream("x");
                        if (b) in.close();
                    }
                    void unassigned(Connection c) throws SQLException { c.createStatement().execute("x"); }
                }
                """;
        String jdbc = "X.java:7:16: " + ID + " RESOURCE_LEAK {variable=s, type=Statement, "
                + "problem=RESOURCE_MAY_NOT_BE_CLOSED_AT_EXIT, message=Potential resource leak: 's' may not be closed "
                + "at this location, origin=c.createStatement(), call=-, argument=-, argumentType=-, collectionType=-}";
        // When no variable holds the resource, the call text itself fills the variable key.
        String unassigned = "X.java:14:57: " + ID + " RESOURCE_LEAK {variable=c.createStatement(), type=Statement, "
                + "problem=RESOURCE_MAY_NOT_BE_CLOSED, message=Potential resource leak: '<unassigned Closeable value>' "
                + "may not be closed, origin=c.createStatement(), call=-, argument=-, argumentType=-, "
                + "collectionType=-}";
        String file = "X.java:11:21: " + ID + " RESOURCE_LEAK {variable=in, type=InputStream, "
                + "problem=RESOURCE_MAY_NOT_BE_CLOSED, message=Potential resource leak: 'in' may not be closed, "
                + "origin=new FileInputStream(\"x\"), call=-, argument=-, argumentType=-, collectionType=-}";
        // NONE hides every potential leak. The default keeps only those opened by a JDBC call such
        // as createStatement(), and ALL adds the file stream that is closed on one branch only.
        // Lines stay in source order.
        assertEquals(List.of(), lines(source, "potentialLeaks=NONE"));
        assertEquals(List.of(jdbc, unassigned), lines(source));
        assertEquals(List.of(jdbc, file, unassigned), lines(source, "potentialLeaks=ALL"));
    }

    @Test
    void leakClosedByHelperIsExcusedInFinallyOrUnconditionally() {
        String source = """
                class X {
                    void inFinally() throws IOException {
                        InputStream in = new FileInputStream("x");
                        try { in.read(); } finally { if (in != null) closeQuietly(in); }
                    }
                    void after() throws IOException {
                        InputStream in = new FileInputStream("x");
                        in.read();
                        closeQuietly(in);
                    }
                    void conditional(boolean b) throws IOException {
                        InputStream in = new FileInputStream("x");
                        if (b) { closeQuietly(in); }
                    }
                    static void closeQuietly(Closeable c) { }
                }
                """;
        List<String> found = lines(source, "potentialLeaks=ALL");
        assertEquals(1, found.size());
        assertEquals("X.java:15:21", found.get(0).substring(0, found.get(0).indexOf(": ")));
    }

    @Test
    void nullCheckChainIsLeftToTheOtherRule() {
        String source = "class X { boolean e(String s) { return s == null && s.isEmpty(); } }";
        // s == null && s.isEmpty() is left to the null-check rule by default; turning the option
        // off lets this detector report it as well.
        assertEquals(List.of(), lines(source));
        assertEquals(1, lines(source, "leaveNullChecksToOtherRule=false").size());
    }
}
