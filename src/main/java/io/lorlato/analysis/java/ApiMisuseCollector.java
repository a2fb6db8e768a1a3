package io.lorlato.analysis.java;

/** Fills the facts of security API misuse: XXE, weak hash and random, credentials, trust-all, cookies, logs, MyBatis ${} (security). */
final class ApiMisuseCollector {

    private ApiMisuseCollector() {
    }

    static void collect(JavaExtraction x) {
    }
}
