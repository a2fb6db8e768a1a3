/*
 * Runs several detectors over sources whose library types are not on the classpath. It checks that
 * findings still appear when those types are reached through on-demand imports, single-type
 * imports or names written out in full. one asserts exactly one line containing a given fragment.
 * Each source is compiled alone through TestRuns.lines with a detector id and options.
 */
package io.lorlato.analysis.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.TestRuns;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Types missing from the classpath, qualified through the file's imports. */
class JavaExtractionTest {

    /** Asserts exactly one line, holding the part. */
    private static void one(List<String> lines, String part) {
        // The whole list becomes the failure message, so a wrong count shows what was actually
        // found.
        assertEquals(1, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains(part), lines.get(0));
    }

    @Test
    void severalOnDemandImports() {
        String billing = """
                import java.util.*;
                import org.slf4j.*;
                import org.springframework.transaction.annotation.*;
                public class Billing {
                    private static final Logger log = LoggerFactory.getLogger(Billing.class);
                    @Transactional public void close(long id) { log.info("closing {} of {}", id); }
                    public void closeAll(List<Long> ids) { for (Long id : ids) close(id); }
                }
                """;
        // JDT places a missing type in the file's own package
        for (String file : List.of(billing, "package shop; " + billing)) {
            one(TestRuns.lines("Billing.java", file, "java.lifecycle.contract", "kind=TRANSACTION_SELF"),
                    "Billing.java:7:64: java.lifecycle.contract TRANSACTION_SELF {");
            // "closing {} of {}" has two placeholders but the call passes only id.
            one(TestRuns.lines("Billing.java", file, "java.call.format-arguments", "syntax=LOGGER"),
                    "required=2, given=1");
        }
        // The query text passed to createQuery is built by concatenating the request parameter q.
        one(TestRuns.lines("Orders.java", """
                package shop;
                import java.util.*;
                import org.hibernate.*;
                import org.springframework.web.bind.annotation.*;
                @RestController public class Orders {
                    Session session;
                    @GetMapping List<?> find(@RequestParam String q) {
                        return session.createQuery("from Order where name = '" + q + "'").list();
                    }
                }
                """, "java.security.sql-injection"), "api=Session.createQuery");
        String page = """
                package shop;
                import java.util.*;
                import javax.servlet.http.*;
                import org.apache.ibatis.annotations.*;
                import org.springframework.jdbc.core.*;
                abstract class Base extends HttpServlet { protected String last; }
                public class Page extends Base {
                    private JdbcTemplate jdbc;
                    void doGet(HttpServletRequest req, HttpServletResponse resp) { last = req.getQueryString(); }
                    void lines(List<Long> ids) { for (Long id : ids) jdbc.queryForMap("select 1", id); }
                }
                """;
        // last is declared in Base and written from request data in doGet of Page, a servlet
        // subclass.
        one(TestRuns.lines("Page.java", page, "java.field.request-state"), "field=last, fieldType=String, "
                + "component=Servlet");
        one(TestRuns.lines("Page.java", page, "java.loop.repeated-work"), "Page.java:10:54: java.loop.repeated-work "
                + "DATABASE_CALL {call=jdbc.queryForMap(\"select 1\", id), work=DATABASE_CALL, api=SPRING_JDBC");
    }

    @Test
    void namesWrittenOutInFull() {
        String full = """
                public class Full {
                    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(Full.class);
                    void f(String u) { LOG.info("{} {}", u); }
                    void g(int x) { if (x < 0) { new com.acme.ValidationException("negative"); } }
                }
                """;
        one(TestRuns.lines("Full.java", full, "java.call.format-arguments", "syntax=LOGGER"), "3:24:");
        // The exception is created and dropped; the evidence uses the simple name.
        one(TestRuns.lines("Full.java", full, "java.statement.unthrown-exception"), "exception=ValidationException");
    }

    @Test
    void staticCallsOnMissingTypes() {
        List<String> lines = TestRuns.lines("Hash.java", """
                import org.apache.commons.codec.digest.DigestUtils;
                import org.springframework.security.crypto.password.NoOpPasswordEncoder;
                public class Hash {
                    String h(String password) { return DigestUtils.md5Hex(password); }
                    Object passwordEncoder() { return NoOpPasswordEncoder.getInstance(); }
                }
                """, "java.security.api-misuse", "check=WEAK_HASH");
        assertEquals(2, lines.size(), lines.toString());
        // Findings come in source order, so the md5Hex call comes first and the encoder second.
        assertTrue(lines.get(0).contains("subject=MD5") && lines.get(1).contains("subject=NONE"), lines.toString());
    }
}
