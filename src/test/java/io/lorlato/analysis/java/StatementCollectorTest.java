/*
 * Runs the statement-level Java detectors on small snippets and compares the report lines with
 * exact expected text. Each snippet is wrapped in a fixed class. Each test runs one detector id,
 * sometimes with name=value parameters, and checks what is flagged by default and what changes
 * when a parameter is switched. A report reads as file:line:column, then the detector id, the kind
 * and an evidence map in braces.
 */
package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

class StatementCollectorTest {

    static String method(String body) {
        return "class X {\n    int f;\n    int[] a;\n    void m(int i, int n, boolean b, java.util.Iterator<?> it)"
                + " throws Exception {\n" + body + "\n    }\n}\n";
    }

    /**
     * Runs the given detector on the wrapped body as X.java and passes any parameters through.
     */
    static List<String> run(String body, String detector, String... params) {
        return TestRuns.lines("X.java", method(body), detector, params);
    }

    @Test
    void loopUpdatingAnotherVariable() {
        // Only the first loop is expected: it tests i but updates j, and column 24 is where j++
        // starts. The second loop also updates its own k, and the third loops on an iterator, so
        // neither is reported.
        String body = "for (int j = 0; i < n; j++) {}\nfor (int k = 0; k < n; k++, i++) {}\n"
                + "for (int c = 0; it.hasNext(); c++) { it.next(); }";
        assertEquals(List.of("X.java:5:24: java.loop.update-mismatch LOOP_UPDATE_MISMATCH "
                + "{loopVariable=i, n, updatedVariable=j}"), run(body, "java.loop.update-mismatch"));
        // A loop condition read through this.it, with no loop variable in it, is not reported
        // either.
        assertEquals(List.of(), TestRuns.lines("X.java", "class X { java.util.Iterator<?> it; void m() {"
                + " for (int c = 0; this.it.hasNext(); c++) { it.next(); } } }", "java.loop.update-mismatch"));
    }

    @Test
    void emptyBodyFollowedByBlockOrIndentedStatement() {
        // An empty body is reported only when the next line is a block or is indented deeper. The
        // for before the same-indent n = 0 is not reported, and neither is the while before a
        // closing brace. In "if (b);" column 7 is the lone semicolon.
        String body = "if (b);\n{ n++; }\n  while (i < n);\n    i++;\n  for (; i < n; i++);\n  n = 0;\n"
                + "  switch (n) { case 1: while (b); { n++; } case 2: while (b); }\n  l: for (;;);\n    n++;";
        assertEquals(List.of(
                "X.java:5:7: java.statement.empty-body EMPTY_BODY {statement=if, header=if (b), following=BLOCK}",
                "X.java:7:16: java.statement.empty-body EMPTY_BODY "
                        + "{statement=while, header=while (i < n), following=INDENTED}",
                "X.java:11:33: java.statement.empty-body EMPTY_BODY "
                        + "{statement=while, header=while (b), following=BLOCK}",
                "X.java:12:14: java.statement.empty-body EMPTY_BODY "
                        + "{statement=for, header=for (;;), following=INDENTED}"),
                run(body, "java.statement.empty-body"));
    }

    @Test
    void emptyCatchSkipsCommentsNamesCloseOnlyAndIgnoredExceptions() {
        // The multi-catch is the only default report, at column 79, the catch block's opening
        // brace. A comment inside the block, or a try that only calls close, is not reported even
        // with both parameters set.
        String body = "try { m(i, n, b, it); } catch (IllegalStateException | java.io.IOException e) {}\n"
                + "try { m(i, n, b, it); } catch (Exception e) { /* why */ }\n"
                + "try { m(i, n, b, it); } catch (Exception ignored) {}\n"
                + "try { ((AutoCloseable) it).close(); } catch (Exception e) {}\n"
                + "try { n = Integer.parseInt(\"1\"); } catch (NumberFormatException e) {}";
        String multi = "X.java:5:79: java.statement.empty-catch EMPTY_CATCH "
                + "{exception=IllegalStateException | java.io.IOException, variable=e}";
        assertEquals(List.of(multi), run(body, "java.statement.empty-catch"));
        // Setting ignoreNamedParameters to false reports the variable named ignored. Emptying
        // ignoredExceptions brings back the NumberFormatException catch that the default run
        // leaves out.
        assertEquals(List.of(multi, "X.java:7:51: java.statement.empty-catch EMPTY_CATCH "
                        + "{exception=Exception, variable=ignored}",
                "X.java:9:68: java.statement.empty-catch EMPTY_CATCH {exception=NumberFormatException, variable=e}"),
                run(body, "java.statement.empty-catch", "ignoreNamedParameters=false", "ignoredExceptions="));
    }

    @Test
    void finallyJumpsConditionalThrowsCatchesAndInnerLoops() {
        // The break leaves only the inner loop, not the finally, so it is never reported. The
        // throw from the catch nested in a finally is reported with inCatch=true.
        String body = "try { n++; } finally { return; }\n"
                + "try { n++; } finally { if (b) throw new IllegalStateException(); }\n"
                + "Exception x = null;\ntry { n++; } finally { x.addSuppressed(x); throw x; }\n"
                + "try { n++; } finally { try { n--; } catch (RuntimeException e) { throw e; } }\n"
                + "while (b) { try { n++; } finally { for (;;) { break; } } }\n";
        String ret = "X.java:5:24: java.statement.finally-jump FINALLY_JUMP {statement=return, inCatch=false}";
        // By default only the plain return in finally is reported. The conditional throw and the
        // cleanup throw need the two parameters below.
        assertEquals(List.of(ret), run(body, "java.statement.finally-jump"));
        assertEquals(List.of(ret,
                "X.java:6:31: java.statement.finally-jump FINALLY_JUMP {statement=throw, inCatch=false}",
                "X.java:8:44: java.statement.finally-jump FINALLY_JUMP {statement=throw, inCatch=false}",
                "X.java:9:66: java.statement.finally-jump FINALLY_JUMP {statement=throw, inCatch=true}"),
                run(body, "java.statement.finally-jump", "reportConditionalThrows=true",
                        "reportCleanupFailures=true"));
    }

    @Test
    void switchFallthroughOverwriteAndComment() {
        // Case 1 falls into case 2, which assigns n again, so overwritten=n and the report sits at
        // the case 2 label, column 1. The "fall through" comment keeps case 3 from being reported.
        String body = "switch (i) {\ncase 1: n = 1;\ncase 2: n = 2; break;\ncase 3: n = 3; // fall through\n"
                + "case 4: n = 4; break;\ncase 5: case 6: f = 5;\ndefault: n = f; }";
        assertEquals(List.of("X.java:7:1: java.switch.fallthrough SWITCH_FALLTHROUGH "
                + "{fromCase=case 1, toCase=case 2, overwritten=n}"), run(body, "java.switch.fallthrough"));
        // Cases 5 and 6 share one body that falls into default, which only reads f. With
        // requireOverwrite off this becomes the second report, and overwritten shows as a dash.
        assertEquals("X.java:11:1: java.switch.fallthrough SWITCH_FALLTHROUGH "
                        + "{fromCase=case 5, case 6, toCase=default, overwritten=-}",
                run(body, "java.switch.fallthrough", "requireOverwrite=false").get(1));
    }

    @Test
    void duplicateConditionInChain() {
        String body = "if (i == n) n++; else if (b) n--; else if (i == n) n = 0;";
        // Branches count from 1 along the chain, so the repeated i == n in the third if is
        // duplicateBranch=3. Column 44 is where that condition starts inside its parentheses.
        assertEquals(List.of("X.java:5:44: java.condition.duplicate-in-chain DUPLICATE_CONDITION "
                + "{condition=i == n, firstBranch=1, duplicateBranch=3, chainLength=3}"),
                run(body, "java.condition.duplicate-in-chain"));
    }

    @Test
    void identicalBranchesAllOnceAnyAndJumps() {
        // The first chain differs only in spacing ("n =  1"), so all three of its branches match,
        // and the report sits at column 52 on the third branch. The second chain matches only in
        // branches 1 and 3. The third chain holds only return statements and is not reported by
        // default.
        String body = "if (b) { n = 1; } else if (i > 0) { n =  1; } else n = 1;\n"
                + "if (b) { f++; } else if (i > 0) { n++; } else { f++; }\n"
                + "if (b) return; else return;";
        assertEquals(List.of("X.java:5:52: java.condition.identical-branches IDENTICAL_BRANCHES "
                + "{firstBranch=1, secondBranch=3, branches=3, statements=1, allIdentical=true}"),
                run(body, "java.condition.identical-branches"));
        // With branches=ANY the partly matching second chain becomes the second report, at column
        // 47 on its third block, with allIdentical=false.
        assertEquals("X.java:6:47: java.condition.identical-branches IDENTICAL_BRANCHES "
                        + "{firstBranch=1, secondBranch=3, branches=3, statements=1, allIdentical=false}",
                run(body, "java.condition.identical-branches", "branches=ANY").get(1));
    }

    @Test
    void doubleCheckedLockingOnlyOnNonVolatileField() {
        // Both fields get the same check-lock-check pattern. Only the field that is not volatile
        // is reported, at column 65 where it is assigned.
        String source = "class X {\n    Object o;\n    volatile Object v;\n    void m() {\n"
                + "        if (o == null) { synchronized (this) { if (o == null) { o = new Object(); } } }\n"
                + "        if (v == null) { synchronized (this) { if (v == null) { v = new Object(); } } }\n"
                + "    }\n}\n";
        assertEquals(List.of("X.java:5:65: java.statement.double-checked-locking DOUBLE_CHECKED_LOCKING "
                + "{field=o, fieldType=Object}"),
                TestRuns.lines("X.java", source, "java.statement.double-checked-locking"));
    }

    @Test
    void selfAssignmentOfShadowedFieldFieldAndElement() {
        // Only the first three assignments are expected, each with its target kind, and n = n
        // names the field it shadows as X#n. this.n = n copies the parameter into the field.
        // a[i++] = a[i++] changes i on each side. Neither of these two is reported.
        String source = "class X {\n    int n;\n    int[] a;\n    void m(int n, int i) {\n        n = n;\n"
                + "        this.a = a;\n        a[i] = a[i];\n        this.n = n;\n        a[i++] = a[i++];\n"
                + "    }\n}\n";
        assertEquals(List.of(
                "X.java:5:9: java.assignment.self SELF_ASSIGNMENT {target=n, targetKind=PARAMETER, shadowedField=X#n}",
                "X.java:6:9: java.assignment.self SELF_ASSIGNMENT "
                        + "{target=this.a, targetKind=INSTANCE_FIELD, shadowedField=}",
                "X.java:7:9: java.assignment.self SELF_ASSIGNMENT "
                        + "{target=a[i], targetKind=ARRAY_ELEMENT, shadowedField=}"),
                TestRuns.lines("X.java", source, "java.assignment.self"));
    }
}
