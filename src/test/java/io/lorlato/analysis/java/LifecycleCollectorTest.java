package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.TestRuns;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class LifecycleCollectorTest {

    private static final String ID = "java.lifecycle.contract";

    /**
     * Captures the subject value up to the next comma or closing brace, so a value holding either
     * of those would be cut short.
     */
    private static final Pattern SUBJECT = Pattern.compile("subject=([^,}]*)");

    private static final String HEADER = """
            package p;
            import java.util.*;
            import java.util.concurrent.locks.*;
            import java.util.stream.*;
            import org.springframework.transaction.annotation.Transactional;
            """;

    /** "line:column kind subject" of each printed finding (the detector's evidence map has no fixed order). */
    private static List<String> found(String body, String... params) {
        return TestRuns.lines("X.java", HEADER + body, ID, params).stream().map(l -> {
            Matcher m = SUBJECT.matcher(l);
            // For "X.java:9:49: java.lifecycle.contract INTERRUPT {...}", where becomes "9:49",
            // because the first ": " ends the position, and kind becomes "INTERRUPT".
            String where = l.substring("X.java:".length(), l.indexOf(": "));
            String kind = l.substring(l.indexOf(ID) + ID.length() + 1, l.indexOf(" {"));
            // A line with no subject key yields "?", which no expected entry contains.
            return where + " " + kind + " " + (m.find() ? m.group(1) : "?");
        }).toList();
    }

    private static final String BROKEN = """
            class X {
                private final Lock lock = new ReentrantLock();
                private static final ThreadLocal<String> CTX = new ThreadLocal<>();
                void interrupt() { try { Thread.sleep(1); } catch (InterruptedException e) { work(); } }
                void lock() { lock.lock(); work(); lock.unlock(); }
                void fixed() { List<String> l = Arrays.asList("a"); l.set(0, "b"); l.add("c"); }
                long stream(List<String> in) { Stream<String> s = in.stream(); s.forEach(this::use); return s.count(); }
                void threadLocal() { CTX.set("x"); work(); }
                void outer() { save(); }
                @Transactional void save() { }
                void work() { }
                void use(String s) { }
            }
            """;

    @Test
    void eachKindPointsAtThePlaceThatBreaksTheContract() {
        Map<String, String> expected = Map.of(
                "INTERRUPT", "9:49 INTERRUPT e",
                "LOCK_RELEASE", "10:19 LOCK_RELEASE lock",
                "FIXED_LIST", "11:72 FIXED_LIST l",
                "STREAM_REUSE", "12:97 STREAM_REUSE s",
                "THREADLOCAL_CLEANUP", "13:26 THREADLOCAL_CLEANUP CTX",
                "TRANSACTION_SELF", "14:20 TRANSACTION_SELF save");
        expected.forEach((kind, line) -> assertEquals(List.of(line), found(BROKEN, "kind=" + kind), kind));
        // unordered() on an ordered stream links a new stage to it
        assertEquals(List.of("6:91 STREAM_REUSE s"), found("class X { long f(List<String> in) { Stream<String> s ="
                + " in.stream(); s.unordered(); return s.count(); } }\n", "kind=STREAM_REUSE"));
    }

    @Test
    void correctFormsAndAspectjAdvicePrintNothing() {
        // The correct forms restore the interrupt or rethrow, unlock and remove in finally, copy
        // the fixed list, and reassign s to each new stage. They also call save() on a new
        // receiver.
        String correct = """
                class X {
                    private final Lock lock = new ReentrantLock();
                    private static final ThreadLocal<String> CTX = new ThreadLocal<>();
                    void restore() { try { Thread.sleep(1); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
                    void rethrow() throws InterruptedException { try { Thread.sleep(1); } catch (InterruptedException e) { throw e; } }
                    void lock() { lock.lock(); try { work(); } finally { lock.unlock(); } }
                    void copied() { List<String> l = Arrays.asList("a"); l = new ArrayList<>(l); l.add("c"); }
                    void chained(List<String> in) { Stream<String> s = in.stream(); s = s.filter(v -> !v.isEmpty()); s.forEach(this::use); }
                    void threadLocal() { CTX.set("x"); try { work(); } finally { CTX.remove(); } }
                    // this.x and x are one field; calls that keep the stream usable; a use on a path that returns;
                    // uses in the two branches of an if or ?:; a stream builder
                    private final ThreadLocal<String> ctx = new ThreadLocal<>();
                    void thisLock() { this.lock.lock(); try { work(); } finally { lock.unlock(); } }
                    void thisCtx(String v) { ctx.set(v); try { work(); } finally { this.ctx.remove(); } }
                    long parallel(Stream<String> s) { s.parallel(); s.sequential(); s = s.unordered(); s.onClose(this::work); return s.count(); }
                    long early(Stream<String> s, boolean all) { if (all) { return s.count(); } return s.distinct().count(); }
                    void either(Stream<String> s, boolean all) { if (all) { s.forEach(this::use); } else { s.count(); } }
                    long choice(Stream<String> s, boolean all) { return all ? s.count() : s.distinct().count(); }
                    void built() { Stream.Builder<String> b = Stream.builder(); b.add("a"); b.add("b"); b.build(); }
                    void outer() { new X().save(); }
                    @Transactional void save() { }
                    void work() { }
                    void use(String s) { }
                }
                """;
        for (String kind : List.of("INTERRUPT", "LOCK_RELEASE", "FIXED_LIST", "STREAM_REUSE", "THREADLOCAL_CLEANUP",
                "TRANSACTION_SELF")) {
            // Every kind must print nothing for the correct class.
            assertEquals(List.of(), found(correct, "kind=" + kind), kind);
        }
        // The same self-call that BROKEN reports by default gives nothing under AspectJ advice.
        assertEquals(List.of(), found(BROKEN, "kind=TRANSACTION_SELF", "adviceMode=ASPECTJ"));
    }
}
