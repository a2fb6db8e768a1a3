/*
 * Reports calls that repeat one chosen kind of costly work inside a loop. The "work" parameter
 * picks one invocation kind through KINDS, and analyze walks the file's invocation facts, keeping
 * only calls of that kind that sit in a loop. Calls in loops with a small constant count are
 * dropped, collection kinds are deduplicated per loop and receiver, and database calls must belong
 * to an enabled API family from databaseApis. Each remaining call becomes one finding whose
 * evidence includes the rendering from call(). The whole analysis stops early if resolved types
 * are unavailable or cancellation is requested.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.InvocationFact;
import io.lorlato.analysis.java.facts.InvocationKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.LoopContext;
import io.lorlato.analysis.java.facts.OperandFact;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Work repeated in every iteration of a loop: database calls (N+1), regex compilation, formatter
 * creation, LinkedList indexing, key-set lookups, single-byte file I/O, searches in a list the
 * loop fills. The work to report and the database APIs to recognize are parameters.
 */
public final class LoopWorkDetector implements Detector {

    public static final String ID = "java.loop.repeated-work";

    /**
     * These names are the allowed values of the "work" parameter and the keys of KINDS.
     */
    private static final List<String> WORK = List.of(
            "DATABASE_CALL", "REGEX_COMPILE", "FORMATTER_CREATION",
            "LINKED_LIST_INDEX", "KEY_SET_LOOKUP", "SINGLE_BYTE_IO", "LIST_SEARCH");

    private static final List<String> DATABASE_APIS = List.of(
            "JDBC", "JPA", "HIBERNATE", "SPRING_JDBC", "MYBATIS", "IBATIS", "DAO");

    /**
     * Each work name maps to exactly one invocation kind, which analyze compares against each
     * fact's kind.
     */
    private static final Map<String, InvocationKind> KINDS = Map.of(
            "DATABASE_CALL", InvocationKind.QUERY_IN_LOOP,
            "REGEX_COMPILE", InvocationKind.REGEX_IN_LOOP,
            "FORMATTER_CREATION", InvocationKind.FORMATTER_IN_LOOP,
            "LINKED_LIST_INDEX", InvocationKind.LINKED_LIST_GET,
            "KEY_SET_LOOKUP", InvocationKind.KEY_SET_LOOKUP,
            "SINGLE_BYTE_IO", InvocationKind.UNBUFFERED_BYTE_IO,
            "LIST_SEARCH", InvocationKind.LIST_SEARCH_IN_LOOP);

    /** Calls over a collection are reported once per loop and receiver. */
    private static final Set<InvocationKind> ONCE_PER_COLLECTION = Set.of(
            InvocationKind.LINKED_LIST_GET, InvocationKind.KEY_SET_LOOKUP, InvocationKind.LIST_SEARCH_IN_LOOP);

    /**
     * The defaults are DATABASE_CALL as the work, every database API enabled, and
     * ignoreFixedLoopsUpTo of 10 within the range 0 to 1000000.
     */
    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "Work repeated in every iteration of a loop: database calls (N+1), regex compilation, "
                    + "formatter creation, LinkedList indexing, key-set lookups, single-byte file I/O, "
                    + "searches in a list the loop fills.",
            List.of("java.ast.loop-work.v1", "java.types.resolved.v1"),
            List.of(
                    ParameterSpec.enumOf("work", "DATABASE_CALL", WORK,
                            "Which repeated work to report."),
                    ParameterSpec.enumList("databaseApis", DATABASE_APIS, DATABASE_APIS,
                            "For DATABASE_CALL: which APIs count (DAO: DAO, repository and mapper "
                                    + "methods of the project)."),
                    ParameterSpec.integer("ignoreFixedLoopsUpTo", 10L, 0L, 1000000L,
                            "Loops with a constant iteration count up to this many are not reported "
                                    + "(0 reports them all).")),
            List.of("call", "work", "api", "loop", "loopHeader", "loopLine", "argument"));

    @Override public DetectorDescriptor descriptor() { return DESCRIPTOR; }

    /** The API a database call belongs to, from the declaring type's package. */
    static String databaseApi(String declaringType) {
        // A null declaring type becomes "", which matches no prefix and so falls through to DAO.
        String t = declaringType == null ? "" : declaringType;
        if (t.startsWith("java.sql.")) return "JDBC";
        if (t.startsWith("javax.persistence.") || t.startsWith("jakarta.persistence.")) return "JPA";
        if (t.startsWith("org.hibernate.")) return "HIBERNATE";
        if (t.startsWith("org.springframework.jdbc.")) return "SPRING_JDBC";
        if (t.startsWith("org.apache.ibatis.")) return "MYBATIS";
        // org.apache.ibatis maps to MYBATIS, while com.ibatis and the Spring ibatis support map to
        // IBATIS. For example, java.sql.PreparedStatement gives JDBC.
        if (t.startsWith("com.ibatis.") || t.startsWith("org.springframework.orm.ibatis.")) return "IBATIS";
        return "DAO";    // a declaring type outside the platform-API families counts as a repository/DAO
    }

    /** A short source-like rendering of one call: new X(...), receiver.method(args). */
    static String call(InvocationFact i) {
        var call = new StringBuilder();
        // A constructor call, for example a Pattern constructor, renders as "new Pattern(...)"
        // using the simple type name.
        if (i.methodName().equals("<init>")) {
            call.append("new ").append(PatternSupport.simple(i.declaringType()));
        } else {
            // Without a receiver, such as a static call, the simple name of the declaring type
            // stands in front of the method name.
            call.append(i.receiver() != null ? i.receiver().text()
                            : PatternSupport.simple(i.declaringType()))
                    .append('.').append(i.methodName());
        }
        call.append('(');
        for (int k = 0; k < i.arguments().size(); k++) {
            call.append(k == 0 ? "" : ", ").append(i.arguments().get(k).text());
        }
        String c = call.append(')').toString();
        // A rendering longer than 160 characters keeps its first 159 characters plus an ellipsis,
        // so the result never exceeds 160 characters. A 200-character call, for example, becomes
        // 159 characters and '…'.
        return c.length() <= 160 ? c : c.substring(0, 159) + '…';
    }

    static boolean smallFixedLoop(LoopContext loop, int limit) {
        // A negative fixedCount is never treated as small. With a limit of 10, a count of 10 is
        // skipped, while 11 and -1 are reported.
        return loop != null && loop.fixedCount() >= 0 && loop.fixedCount() <= limit;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        // Without resolved types no finding is produced at all.
        if (!PatternSupport.typesAvailable(facts, sink)) return;
        String work = params.getEnum("work");
        InvocationKind kind = KINDS.get(work);
        List<String> apis = params.getEnumList("databaseApis");
        int limit = params.getInt("ignoreFixedLoopsUpTo");
        var anchors = new PatternSupport.Anchors();
        Set<String> reported = new HashSet<>();      // loop start offset + receiver, once-per-collection kinds
        for (InvocationFact i : facts.patterns().invocations()) {
            if (cancel.shouldStop()) return;
            // Only calls of the selected kind that lie inside a loop go on.
            if (i.kind() != kind || i.loop() == null) continue;
            // A limit of 0 turns the check off, so loops with a constant count are reported too.
            if (limit > 0 && smallFixedLoop(i.loop(), limit)) continue;
            // For collection kinds, the key is the loop's start offset and the receiver text. Two
            // list.get(i) calls in a loop at offset 300 share the key "300|list", and only the
            // first is reported. Calls without a receiver are never deduplicated.
            if (ONCE_PER_COLLECTION.contains(kind)) {
                if (i.receiver() != null
                        && !reported.add(i.loop().range().startOffset + "|" + i.receiver().text())) {
                    continue;
                }
            }
            // Database calls are labelled with their API family, and every other kind uses the
            // simple declaring type name.
            String api = kind == InvocationKind.QUERY_IN_LOOP
                    ? databaseApi(i.declaringType()) : PatternSupport.simple(i.declaringType());
            // Database calls whose family is not enabled in databaseApis are dropped. This filter
            // runs after the deduplication, which only applies to collection kinds.
            if (kind == InvocationKind.QUERY_IN_LOOP && !apis.contains(api)) continue;
            // The first argument is optional, and "argument" appears in the evidence only when the
            // call has one.
            OperandFact first = i.arguments().isEmpty() ? null : i.arguments().get(0);
            String call = call(i);
            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("call", call);
            ev.put("work", work);
            ev.put("api", api);
            ev.put("loop", i.loop().kind().name());
            ev.put("loopHeader", i.loop().header());
            ev.put("loopLine", i.loop().range().startLine);
            if (first != null) ev.put("argument", first.text());
            // The finding key uses the call's own start offset. The anchor key uses only the
            // member signature, the work name and the rendered call text.
            sink.finding(PatternSupport.finding(
                    i.memberSignature(),
                    i.memberSignature() + "/loop-work@" + i.range().startOffset,
                    i.loop().range(), i.range(),
                    List.of(PatternSupport.related(facts, i.loop().range(), "loop")), ev,
                    PatternSupport.quality(facts, i.receiver(), first), work,
                    anchors.of(i.memberSignature() + "|" + work + "|" + call)));
        }
    }
}
