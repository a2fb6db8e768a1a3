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
        one(TestRuns.lines("Billing.java", billing, "java.lifecycle.contract", "kind=TRANSACTION_SELF"),
                "Billing.java:7:64: java.lifecycle.contract TRANSACTION_SELF {");
        one(TestRuns.lines("Billing.java", billing, "java.call.format-arguments", "syntax=LOGGER"),
                "required=2, given=1");
        one(TestRuns.lines("Orders.java", """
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
        assertTrue(lines.get(0).contains("subject=MD5") && lines.get(1).contains("subject=NONE"), lines.toString());
    }
}
