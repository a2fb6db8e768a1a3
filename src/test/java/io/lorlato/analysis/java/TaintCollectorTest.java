/*
 * Checks the Java taint detectors. Values from request parameters, headers, path variables,
 * request bodies and other origins are followed through locals and wrapper objects into sinks: SQL
 * execution, files, redirects, commands, HTML output, URLs, deserialization and repository
 * lookups. Each snippet goes into one class after a shared import header. Tests compare whole
 * report lines, or only the count and a prefix where the evidence is long. Several tests show
 * guards, parsing, filters and authorization checks keeping reports out by default, and parameters
 * such as includeValidated or origins bringing them back.
 */
package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

class TaintCollectorTest {

    private static final String SERVLET = """
            import java.io.*;
            import java.net.*;
            import java.sql.*;
            import java.util.Set;
            import javax.servlet.http.HttpServletRequest;
            import javax.servlet.http.HttpServletResponse;
            import org.springframework.web.bind.annotation.*;
            """;

    /**
     * Puts the body inside class X after the imports and runs one detector with its parameters.
     */
    private static List<String> lines(String body, String detector, String... params) {
        return TestRuns.lines("X.java", SERVLET + "class X {\n" + body + "}\n", detector, params);
    }

    /** Asserts exactly one line, starting with the prefix. */
    private static void one(List<String> lines, String prefix) {
        assertEquals(1, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith(prefix), lines.get(0));
    }

    @Test
    void sqlFromRequestParameterThroughLocals() {
        // The order id goes from getParameter into id, then through StringBuilder.append into sql.
        // The report lands at column 45 on sql.toString(), the argument of executeQuery on the
        // body's fifth line.
        assertEquals(List.of("X.java:13:45: java.security.sql-injection SQL_INJECTION {api=Statement.executeQuery, "
                + "value=sql.toString(), source=req.getParameter(\"orderId\"), sourceKind=REQUEST_PARAMETER, "
                + "sourceName=orderId, "
                + "sources=[req.getParameter(\"orderId\")], validated=false}"), lines("""
                Object find(HttpServletRequest req, Connection c) throws Exception {
                    String id = req.getParameter("orderId");
                    StringBuilder sql = new StringBuilder("select * from orders where id = '");
                    sql.append(id).append("'");
                    return c.createStatement().executeQuery(sql.toString());
                }
                """, "java.security.sql-injection"));
    }

    @Test
    void eachTaintedSink() {
        String body = """
                void run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
                    String name = req.getParameter("name");
                    new File("/data/" + name);
                    resp.sendRedirect(req.getParameter("next"));
                    Runtime.getRuntime().exec("ls " + name);
                    resp.getWriter().println("<p>" + name + "</p>");
                    new URL(req.getHeader("X-Target"));
                }
                """;
        // Each row gives a sink kind, the expected line:column and the start of the evidence. Only
        // the SSRF row's value comes straight from a header rather than from the name local.
        String[][] cases = {
            {"FILE_PATH", "11:14", "api=new File, value=\"/data/\" + name"},
            {"REDIRECT", "12:23", "api=HttpServletResponse.sendRedirect, value=req.getParameter(\"next\")"},
            {"COMMAND", "13:31", "api=Runtime.exec, value=\"ls \" + name"},
            {"HTML_OUTPUT", "14:30", "api=resp.getWriter().println, value=\"<p>\" + name + \"</p>\""},
            {"SSRF", "15:13", "api=new URL, value=req.getHeader(\"X-Target\")"},
        };
        // Choosing one kind with the sink parameter must leave exactly one report, so each case
        // also shows that the other sinks in the same body are filtered out.
        for (String[] c : cases) {
            one(lines(body, "java.security.tainted-sink", "sink=" + c[0]),
                    "X.java:" + c[1] + ": java.security.tainted-sink " + c[0] + " {" + c[2] + ", source=");
        }
    }

    @Test
    void deserializationOfRequestBody() {
        // The request stream passes through BufferedInputStream and the ObjectInputStream
        // constructor before readObject. The report gives the wrapper in as its value and still
        // gives getInputStream as its source.
        assertEquals(List.of("X.java:12:12: java.security.deserialization DESERIALIZATION_REQUEST "
                + "{api=ObjectInputStream.readObject, value=in, source=req.getInputStream(), sourceKind=REQUEST_BODY, "
                + "sources=[req.getInputStream()], validated=false}"), lines("""
                Object read(HttpServletRequest req) throws Exception {
                    InputStream body = new BufferedInputStream(req.getInputStream());
                    ObjectInputStream in = new ObjectInputStream(body);
                    return in.readObject();
                }
                """, "java.security.deserialization"));
    }

    @Test
    void requestIdUsedForDataAccess() {
        // sourceName comes from the annotation's value, "orderId", and identifier from the local
        // that the id is copied into. Column 28 is the findById argument.
        assertEquals(List.of("X.java:13:28: java.security.request-id-access REQUEST_ID_ACCESS "
                + "{api=OrderRepository.findById, value=orderId, source=@PathVariable(\"orderId\") Long id, "
                + "sourceKind=REQUEST_PATH, sourceName=orderId, sources=[@PathVariable(\"orderId\") Long id], "
                + "validated=false, identifier=orderId}"), lines("""
                private OrderRepository orders;
                @GetMapping("/orders/{orderId}")
                Object get(@PathVariable("orderId") Long id) {
                    Long orderId = id;
                    return orders.findById(orderId);
                }
                """, "java.security.request-id-access"));
    }

    @Test
    void sqlValidatedParsedConstantAndOriginKinds() {
        String body = """
                static final Set<String> COLUMNS = Set.of("name", "date");
                Statement st;
                void sorted(HttpServletRequest req) throws Exception {
                    String col = req.getParameter("sort");
                    if (!COLUMNS.contains(col)) return;
                    st.executeQuery("select * from t order by " + col);
                }
                void parsed(HttpServletRequest req) throws Exception {
                    long id = Long.parseLong(req.getParameter("id"));
                    st.executeQuery("select * from t where id = " + id);
                }
                void constant() throws Exception {
                    st.executeQuery("select * from t where " + "1 = 1");
                }
                void dynamic(String table) throws Exception {
                    st.executeUpdate("delete from " + table);
                }
                """;
        String id = "java.security.sql-injection";
        // With the defaults nothing is reported. sorted checks col against a fixed set, parsed
        // turns the input into a long, constant joins two literals, and dynamic builds its SQL
        // from a plain method parameter.
        assertEquals(List.of(), lines(body, id));
        // Turning on validated results and widening the origins gives exactly two reports: the
        // guarded sort column, marked validated=true, and the parameter-built delete, reported as
        // DYNAMIC_SQL. The parsed query and the constant query stay unreported.
        List<String> all = lines(body, id, "includeValidated=true", "origins=REQUEST,METHOD_PARAMETER,FIELD,CALL");
        assertEquals(2, all.size(), all.toString());
        assertTrue(all.get(0).startsWith("X.java:14:21: " + id + " SQL_INJECTION ")
                && all.get(0).endsWith("validated=true}"), all.get(0));
        assertTrue(all.get(1).startsWith("X.java:24:22: " + id + " DYNAMIC_SQL {api=Statement.executeUpdate, "
                + "value=\"delete from \" + table, source=String table, sourceKind=METHOD_PARAMETER"), all.get(1));
    }

    @Test
    void sinksRedirectStartContentTypeAndValidation() {
        String body = """
                void run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
                    String next = req.getParameter("next");
                    resp.sendRedirect("/home?next=" + next);
                    resp.setContentType("application/json");
                    resp.getWriter().write(next);
                    if (next.matches("[a-z]+")) new File(next);
                }
                String view(@RequestParam String url) {
                    return "redirect:" + url;
                }
                """;
        String id = "java.security.tainted-sink";
        // The only REDIRECT report is the view's "redirect:" return, at column 12 where the
        // concatenation starts. sendRedirect with the fixed "/home?next=" prefix is not reported.
        one(lines(body, id, "sink=REDIRECT"), "X.java:17:12: " + id + " REDIRECT {api=redirect: view, value=\"");
        // The write comes after setContentType("application/json"). The File is built only under a
        // matches guard and is reported only once includeValidated is on.
        assertEquals(List.of(), lines(body, id, "sink=HTML_OUTPUT"));
        assertEquals(List.of(), lines(body, id, "sink=FILE_PATH"));
        assertEquals(1, lines(body, id, "sink=FILE_PATH", "includeValidated=true").size());
    }

    @Test
    void deserializationFilterResolveClassAndOrigins() {
        String body = """
                Object filtered(HttpServletRequest req) throws Exception {
                    ObjectInputStream in = new ObjectInputStream(req.getInputStream());
                    in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("p.*;!*"));
                    return in.readObject();
                }
                Object checked(Socket s) throws Exception {
                    return new ObjectInputStream(s.getInputStream()) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass d) throws IOException {
                            return Object.class;
                        }
                    }.readObject();
                }
                Object file(String path) throws Exception {
                    return new ObjectInputStream(new FileInputStream(path)).readObject();
                }
                """;
        String id = "java.security.deserialization";
        // None of the three reads is reported by default. One sets an ObjectInputFilter. One reads
        // a socket stream through an anonymous subclass that overrides resolveClass. One reads
        // from a FileInputStream.
        assertEquals(List.of(), lines(body, id));
        // With origins set to FILE there is exactly one report, on the FileInputStream read at
        // column 12.
        one(lines(body, id, "origins=FILE"), "X.java:23:12: " + id + " DESERIALIZATION_FILE ");
    }

    @Test
    void dataAccessAuthorizationSignalsAndIdentifierNames() {
        String body = """
                private OrderRepository orders;
                private User currentUser;
                @PreAuthorize("hasRole('ADMIN')")
                Object admin(@PathVariable Long orderId) {
                    return orders.findById(orderId);
                }
                Object mine(HttpServletRequest req) {
                    Order o = orders.findById(Long.valueOf(req.getParameter("orderId")));
                    if (!o.getUserId().equals(currentUser.getId())) throw new IllegalStateException();
                    return o;
                }
                Object search(HttpServletRequest req) {
                    return orders.search(req.getParameter("keyword"));
                }
                """;
        String id = "java.security.request-id-access";
        // Nothing is reported by default. admin carries @PreAuthorize. mine compares the order's
        // user id with currentUser before returning. search passes a "keyword" parameter, which is
        // not an identifier name.
        assertEquals(List.of(), lines(body, id));
        // With requireIdentifierName off, search is the only report, at column 26 on its
        // getParameter argument. The two methods with authorization checks stay quiet.
        one(lines(body, id, "requireIdentifierName=false"), "X.java:21:26: " + id
                + " REQUEST_ID_ACCESS {api=OrderRepository.search, value=req.getParameter(\"keyword\")");
    }
}
