/*
 * Checks several loop and call-sequence detectors by compiling a source text as X.java and
 * comparing the printed lines. Most tests place reported and unreported forms side by side in one
 * source and expect only the reported ones. repeatedWorkPerKind instead runs the repeated-work
 * detector once per work kind and compares a prefix of the single result, so evidence after api is
 * not checked.
 */
package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

class LoopWorkCollectorTest {

    @Test
    void logConcatenationUnlessGuarded() {
        String src = """
                import org.slf4j.Logger;
                class X {
                    Logger log;
                    void f(int n) {
                        log.debug("n=" + n);
                        if (log.isDebugEnabled()) { log.debug("g=" + n); }
                        log.debug("c=" + "d");
                        if (!log.isTraceEnabled()) return;
                        log.trace("t=" + n);
                    }
                }
                """;
        assertEquals(List.of("X.java:5:9: java.log.unguarded-concatenation LOG_CONCATENATION"
                + " {call=log.debug(\"n=\" + n), logger=Logger, level=debug, message=\"n=\" + n,"
                + " inLoop=false, placeholders=true}"),
                TestRuns.lines("X.java", src, "java.log.unguarded-concatenation"));
    }

    @Test
    void collectionChangedUnlessLoopEndsRightAfter() {
        String src = """
                import java.util.*;
                class X {
                    void f(List<String> l, Map<String, Integer> m) {
                        for (String s : l) { if (s.isEmpty()) { l.remove(s); break; } }
                        for (String k : m.keySet()) { m.remove(k); }
                        for (String s : l) { for (int i = 0; i < 2; i++) { l.add(s); break; } }
                    }
                }
                """;
        assertEquals(List.of(
                "X.java:5:39: java.loop.collection-modification COLLECTION_CHANGED_IN_LOOP {collection=m,"
                        + " method=remove, call=m.remove(k), loop=m.keySet()}",
                "X.java:6:60: java.loop.collection-modification COLLECTION_CHANGED_IN_LOOP {collection=l,"
                        + " method=add, call=l.add(s), loop=l}"),
                TestRuns.lines("X.java", src, "java.loop.collection-modification"));
    }

    /** One call per work value, each in a loop; the small fixed loop and the buffered stream are not reported. */
    @Test
    void repeatedWorkPerKind() {
        String src = """
                import java.io.*;
                import java.util.*;
                import javax.persistence.EntityManager;
                class X {
                    EntityManager em;
                    void f(List<Long> ids, Map<String, Integer> m, File f) throws IOException {
                        for (Long id : ids) { em.find(X.class, id); }
                        for (int i = 0; i < 3; i++) { em.find(X.class, i); }
                        for (Long id : ids) { "a".split("\\\\s+"); "a".split(","); "a".split("\\\\."); }
                        for (Long id : ids) { new java.text.SimpleDateFormat("yyyy"); }
                        List<Long> ll = new LinkedList<>();
                        for (int i = 0; i < ll.size(); i++) { ll.get(i); }
                        for (String k : m.keySet()) { m.get(k); }
                        InputStream in = new FileInputStream(f);
                        while (in.read() != -1) { }
                        InputStream b = new BufferedInputStream(in);
                        while (b.read() != -1) { }
                        List<Long> out = new ArrayList<>();
                        for (Long id : ids) { if (!out.contains(id)) out.add(id); }
                        for (Long id : ids) { ids.contains(id); }
                    }
                }
                """;
        List<String> expected = List.of(
                "7:31 DATABASE_CALL {call=em.find(X.class, id), work=DATABASE_CALL, api=JPA",
                "9:31 REGEX_COMPILE {call=\"a\".split(\"\\\\s+\"), work=REGEX_COMPILE, api=String",
                "10:31 FORMATTER_CREATION {call=new SimpleDateFormat(\"yyyy\"), work=FORMATTER_CREATION,"
                        + " api=SimpleDateFormat",
                "12:47 LINKED_LIST_INDEX {call=ll.get(i), work=LINKED_LIST_INDEX, api=LinkedList",
                "13:39 KEY_SET_LOOKUP {call=m.get(k), work=KEY_SET_LOOKUP, api=Map",
                "15:16 SINGLE_BYTE_IO {call=in.read(), work=SINGLE_BYTE_IO, api=FileInputStream",
                "19:36 LIST_SEARCH {call=out.contains(id), work=LIST_SEARCH, api=List");
        for (String e : expected) {
            // For "7:31 DATABASE_CALL {..." the text between the first space and " {" is
            // DATABASE_CALL.
            String work = e.substring(e.indexOf(' ') + 1, e.indexOf(" {"));
            List<String> lines = TestRuns.lines("X.java", src, "java.loop.repeated-work",
                    new String[] {"work=" + work});
            assertEquals(1, lines.size(), work + ": " + lines);
            // The example becomes "X.java:7:31: java.loop.repeated-work DATABASE_CALL
            // {call=em.find(X.class, id), work=DATABASE_CALL, api=JPA".
            String prefix = "X.java:" + e.replace(" " + work + " ", ": java.loop.repeated-work " + work + " ");
            assertEquals(prefix, lines.get(0).substring(0, prefix.length()));
        }
        // the updater counts another variable: the loop is not a fixed one
        assertEquals(1, TestRuns.lines("X.java", "class X { void f(javax.persistence.EntityManager em, int j) {"
                + " for (int i = 0; i < 3; j++) { em.find(X.class, i); } } }", "java.loop.repeated-work").size());
    }

    @Test
    void mismatchedCopy() {
        String src = """
                class X {
                    String a, b, c;
                    String getA() { return a; } String getB() { return b; } String getC() { return c; }
                    void setA(String v) { a = v; } void setB(String v) { b = v; } void setC(String v) { c = v; }
                    void copy(X s, X t) {
                        t.setA(s.getA());
                        t.setB(s.getA());
                        t.setC(s.getC());
                    }
                }
                """;
        // Column 16 is the getter argument s.getA(); matchingCopies=2 counts the setA/getA and
        // setC/getC pairs.
        assertEquals(List.of("X.java:7:16: java.call.mismatched-copy MISMATCHED_COPY {copy=t.setB(s.getA()), target=t,"
                + " setter=setB, source=s, getter=getA, expectedGetter=getB, matchingCopies=2}"),
                TestRuns.lines("X.java", src, "java.call.mismatched-copy"));
    }

    /** A duplicate, then a reset before the real value, a receiver read between writes, an interface setter. */
    @Test
    void duplicateSetterUnlessResetReadOrNotFieldSetter() {
        String src = """
                class X {
                    interface I { void setN(int n); }
                    int n; String s;
                    void setN(int v) { n = v; } void setS(String v) { s = v; } int getN() { return n; }
                    void f(X x, I i) {
                        { x.setN(1); x.setS("a"); x.setN(2); }
                        { x.setS(null); x.setS("b"); }
                        { x.setN(3); x.setS("" + x.getN()); x.setN(4); }
                        { i.setN(1); i.setN(2); }
                        switch (n) { case 1: x.setN(5); x.setN(6); break; case 2: x.setN(7); case 3: x.setN(8); }
                    }
                }
                """;
        // Block 1 repeats setN with only setS between. A null reset, a read of x.getN() between
        // writes and an interface setter are not reported. In the switch, case 1 writes 5 then 6,
        // while setN(7) falls through to another case label before setN(8) and is not reported.
        assertEquals(List.of("X.java:6:42: java.call.duplicate-setter DUPLICATE_SETTER {receiver=x, method=setN,"
                + " firstValue=1, value=2, firstLine=6}", "X.java:10:48: java.call.duplicate-setter DUPLICATE_SETTER "
                + "{receiver=x, method=setN, firstValue=5, value=6, firstLine=10}"),
                TestRuns.lines("X.java", src, "java.call.duplicate-setter"));
    }

    /** A repeated key in a run; a statement between two writes breaks the run. */
    @Test
    void duplicateKeyUnlessGap() {
        String src = """
                import java.util.*;
                class X {
                    static final String K = "k";
                    void f(Map<String, Integer> m, Properties p) {
                        m.put(K, 1); m.put("j", 2); m.put("k", 3);
                        p.setProperty("t", "1"); System.out.println(p); p.setProperty("t", "2");
                    }
                }
                """;
        // K is the constant "k", so m.put("k", 3) repeats the first key even with the "j" put
        // between them; column 43 is its key literal. The println between the two setProperty
        // calls breaks that run.
        assertEquals(List.of("X.java:5:43: java.call.duplicate-constant-key DUPLICATE_KEY {receiver=m, method=put,"
                + " key=k, occurrence=2, firstLine=5}"),
                TestRuns.lines("X.java", src, "java.call.duplicate-constant-key"));
    }
}
