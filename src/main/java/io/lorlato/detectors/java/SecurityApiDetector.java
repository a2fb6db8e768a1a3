/*
 * Reports one kind of security API misuse in a Java file, chosen per run by the "check" parameter,
 * from security facts already extracted for that file. analyze maps the check to a SecurityKind,
 * reads the matching facts, and hands each fact to a per-check filter. The filter returns an
 * evidence map, or null to drop the fact, and each kept map becomes one finding keyed by an
 * anchor. The static word sets, setting table and patterns are read-only and shared by all
 * filters; credential leaves its judgment to maskedSecret, which returns only a masked form of the
 * literal.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.SecurityFact;
import io.lorlato.analysis.java.facts.SecurityKind;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Flags dangerous security API usage. Each run reports one selected check. */
public final class SecurityApiDetector implements Detector {

    public static final String ID = "java.security.api-misuse";

    /**
     * Values of the "check" enum parameter; every entry must stay matched by both switches in
     * analyze, because any value neither switch names falls to the MyBatis kind and the generic
     * evidence branch.
     */
    private static final List<String> CHECKS = List.of(
            "XXE", "WEAK_HASH", "WEAK_RANDOM", "CREDENTIAL", "TRUST_ALL",
            "COOKIE", "SENSITIVE_LOG", "MYBATIS_SUBSTITUTION");
    /**
     * Allowed values of the "algorithms" parameter; weakHash compares normalizeAlgorithm output
     * against the chosen subset, so entries must use the normalized spelling, such as "SHA-1"
     * rather than "SHA1".
     */
    private static final List<String> ALGORITHMS = List.of(
            "MD2", "MD4", "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "NONE");

    /** Names that mark a hashed value as a password. */
    private static final Set<String> PASSWORD_WORDS = Set.of("password", "passwd", "pwd",
            "passphrase", "pass", "pw", "passcode", "passwordencoder", "credential",
            "credentials", "pin");
    /** Names of values that need a secure random source. */
    private static final Set<String> TOKEN_WORDS = Set.of("token", "sessionid", "nonce", "salt",
            "secret", "password", "passwd", "pwd", "otp", "onetimepassword", "csrf", "xsrf",
            "apikey", "authcode", "verificationcode", "activationcode", "activationkey",
            "confirmationcode", "resetkey", "secretkey", "accesskey", "captcha");
    /** Words that name a secret (credentials in literals, secrets in logs). */
    private static final Set<String> SECRET_WORDS = Set.of("password", "passwd", "pwd",
            "passphrase", "secret", "credential", "credentials", "apikey", "accesskey",
            "secretkey", "privatekey", "clientsecret", "pass");
    /**
     * Final name words that turn a secret-looking name into metadata about a secret, so that a
     * name ending in "length" or "policy" is not treated as holding the secret itself.
     */
    private static final Set<String> NOT_SECRET = Set.of("param", "parameter", "field", "label",
            "key", "name", "prop", "property", "attr", "attribute", "message", "msg", "error",
            "err", "regex", "pattern", "format", "policy", "hint", "url", "uri", "path",
            "column", "col", "header", "prefix", "suffix", "id", "type", "length", "len",
            "min", "max", "count", "expired", "expiry", "changed", "flag", "valid", "rule",
            "rules", "mode", "title", "text", "caption", "placeholder", "item", "list",
            "table", "file", "dir", "class", "enabled", "required", "size", "hash", "digest",
            "encoder", "algorithm", "salt", "kbn", "flg", "cd", "code", "date", "time",
            "period", "days", "page", "view", "option", "options", "opt", "opts", "setting",
            "settings", "config", "env", "action", "screen", "form", "input", "button",
            "link", "mail");
    /**
     * Parser setting keys paired with the value that xxe treats as hardening; the value comparison
     * ignores case, so "TRUE" also matches.
     */
    private static final Map<String, String> SAFE_SETTINGS = Map.ofEntries(
            Map.entry("http://apache.org/xml/features/disallow-doctype-decl", "true"),
            Map.entry("http://xml.org/sax/features/external-general-entities", "false"),
            Map.entry("http://xml.org/sax/features/external-parameter-entities", "false"),
            Map.entry("http://apache.org/xml/features/nonvalidating/load-external-dtd", "false"),
            Map.entry("http://javax.xml.XMLConstants/feature/secure-processing", "true"),
            Map.entry("http://javax.xml.XMLConstants/property/accessExternalDTD", ""),
            Map.entry("http://javax.xml.XMLConstants/property/accessExternalSchema", ""),
            Map.entry("http://javax.xml.XMLConstants/property/accessExternalStylesheet", ""),
            Map.entry("javax.xml.stream.supportDTD", "false"),
            Map.entry("javax.xml.stream.isSupportingExternalEntities", "false"),
            Map.entry("expandEntities", "false"));
    /**
     * Matches values that stand in for a secret, such as "${db.pass}", "#{x}", "{0}" templates,
     * "<value>", or runs of only "*", "x", "?" or separators like "----".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile(
            "^\\$\\{.*}$|^#\\{.*}$|^%[a-z]|.*\\{\\d+}.*|^<.*>$|^\\*+$|^x+$|^\\?+$|^[-_ .]+$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern KEY_LIKE = Pattern.compile(
            "^[a-z][a-z0-9_-]*(\\.[a-z0-9_-]+)+$|^[a-z]+://.*",
            Pattern.CASE_INSENSITIVE);

    /**
     * Declares the required fact streams, the three parameters with their defaults, and the
     * evidence keys; evidence() fills exactly these five keys in the same order.
     */
    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
            "Weak security API uses: XML parsers open to XXE, MD5/SHA-1 for passwords,"
                    + " java.util.Random for tokens, credentials in literals, trust-all TLS,"
                    + " cookies without Secure/HttpOnly, secrets in logs, MyBatis ${} substitution.",
            List.of("java.security.api-use.v1", "java.types.resolved.v1"),
            List.of(
                    ParameterSpec.enumOf("check", "XXE", CHECKS, "Which API misuse to report."),
                    ParameterSpec.enumList("algorithms",
                            List.of("MD2", "MD4", "MD5", "SHA-1", "NONE"), ALGORITHMS,
                            "For WEAK_HASH: the algorithms that count as weak for passwords"
                                    + " (NONE: no-op or plain-text encoders)."),
                    ParameterSpec.enumList("cookieFlags", List.of("Secure", "HttpOnly"),
                            List.of("Secure", "HttpOnly"), "For COOKIE: the flags a cookie must have.")),
            List.of("api", "check", "subject", "detail", "names"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    /**
     * Runs one check over the file's facts and sends one finding per fact whose filter returns
     * evidence.
     */
    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        // Without resolved types no fact is read and no finding is sent.
        if (!PatternSupport.typesAvailable(facts, sink)) {
            return;
        }
        String check = params.getEnum("check");
        // TRUST_ALL has no filter of its own in the second switch, so every trust-all fact of this
        // kind is reported through the generic evidence branch.
        SecurityKind kind = switch (check) {
            case "XXE" -> SecurityKind.XML_PARSER;
            case "WEAK_HASH" -> SecurityKind.WEAK_HASH;
            case "WEAK_RANDOM" -> SecurityKind.WEAK_RANDOM;
            case "CREDENTIAL" -> SecurityKind.CREDENTIAL;
            case "TRUST_ALL" -> SecurityKind.TRUST_ALL;
            case "COOKIE" -> SecurityKind.COOKIE;
            case "SENSITIVE_LOG" -> SecurityKind.SENSITIVE_LOG;
            default -> SecurityKind.MYBATIS_SUBSTITUTION;
        };
        // One Anchors instance per run, so every finding of this file and check is anchored
        // through the same object.
        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (SecurityFact fact : SecuritySupport.facts(facts, kind)) {
            // Cancellation is checked before each fact; findings already sent stay sent.
            if (cancel.shouldStop()) {
                return;
            }
            Map<String, Object> ev = switch (check) {
                case "XXE" -> xxe(fact);
                case "WEAK_HASH" -> weakHash(fact, params.getEnumList("algorithms"));
                case "WEAK_RANDOM" -> weakRandom(fact);
                case "CREDENTIAL" -> credential(fact);
                case "COOKIE" -> cookie(fact, params.getEnumList("cookieFlags"));
                case "SENSITIVE_LOG" -> sensitiveLog(fact);
                // Generic evidence for TRUST_ALL and MYBATIS_SUBSTITUTION: the subject is the
                // fact's value text cut to 160 characters, or, with no value, falls back to the
                // api inside evidence().
                default -> evidence(fact, check, fact.value() == null ? null
                                : SecuritySupport.shorten(fact.value().text(), 160),
                        String.join(", ", fact.details()), List.of());
            };
            if (ev == null) {
                continue;
            }
            // The anchor key joins member signature, check, api and subject, so two facts in one
            // member with the same api differ only by subject.
            String subject = String.valueOf(ev.get("subject"));
            // The lowercased check, for example "weak_hash", is passed alongside the original
            // check name.
            sink.finding(SecuritySupport.finding(facts, fact, check.toLowerCase(Locale.ROOT),
                    fact.range(), List.of(), ev, check,
                    anchors.of(fact.memberSignature() + "|" + check + "|" + fact.api() + "|" + subject)));
        }
    }

    /**
     * Builds the ordered evidence map every filter returns; a null subject becomes the api and a
     * null detail becomes an empty string, so neither key is ever null.
     */
    private static Map<String, Object> evidence(SecurityFact fact, String check, String subject,
                                                String detail, List<String> names) {
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("api", fact.api());
        ev.put("check", check);
        ev.put("subject", subject == null ? fact.api() : subject);
        ev.put("detail", detail == null ? "" : detail);
        ev.put("names", names);
        return ev;
    }

    /** A parser counts as safe as soon as one of its settings has a safe value. */
    static Map<String, Object> xxe(SecurityFact fact) {
        // Each detail is read as "key=value"; splitting at the last '=' keeps any '=' inside the
        // key, and a detail with no '=' is taken whole as the key with an empty value. For example
        // "expandEntities=false" matches its table entry and drops the fact.
        for (String setting : fact.details()) {
            int eq = setting.lastIndexOf('=');
            String key = eq < 0 ? setting : setting.substring(0, eq);
            String value = eq < 0 ? "" : setting.substring(eq + 1);
            String safe = SAFE_SETTINGS.get(key);
            if (safe != null && safe.equalsIgnoreCase(value)) {
                return null;
            }
        }
        // An unhardened parser is reported with its simple api name; a fact with no settings at
        // all is described as "no settings".
        return evidence(fact, "XXE", PatternSupport.simple(fact.api()),
                fact.details().isEmpty() ? "no settings" : String.join(", ", fact.details()), List.of());
    }

    /**
     * Upper-cases and turns underscores into dashes, then folds the dashless SHA spellings, so
     * "sha_256" becomes "SHA-256", "sha" becomes "SHA-1" and "md5" stays "MD5".
     */
    static String normalizeAlgorithm(String algorithm) {
        String upper = algorithm.toUpperCase(Locale.ROOT).replace("_", "-");
        return switch (upper) {
            case "SHA", "SHA1", "SHA-1" -> "SHA-1";
            case "SHA224", "SHA-224" -> "SHA-224";
            case "SHA256", "SHA-256" -> "SHA-256";
            case "SHA384", "SHA-384" -> "SHA-384";
            case "SHA512", "SHA-512" -> "SHA-512";
            default -> upper;
        };
    }

    static Map<String, Object> weakHash(SecurityFact fact, List<String> algorithms) {
        // Reported only when a weak algorithm is applied to something named like a password.
        String algorithm = SecuritySupport.detail(fact, "algorithm=");
        if (algorithm == null || !algorithms.contains(normalizeAlgorithm(algorithm))) {
            return null;
        }
        // Keeps each password-like name once, in the order found, as the evidence names.
        List<String> passwordNames = SecuritySupport.names(fact).stream()
                .filter(candidate -> SecuritySupport.hasWord(candidate, PASSWORD_WORDS))
                .distinct().toList();
        if (passwordNames.isEmpty()) {
            return null;
        }
        return evidence(fact, "WEAK_HASH", normalizeAlgorithm(algorithm),
                "algorithm " + normalizeAlgorithm(algorithm), passwordNames);
    }

    /**
     * Reports a weak random source only when some related name contains a token word; names are
     * de-duplicated in order and listed in the detail as "used for a, b".
     */
    static Map<String, Object> weakRandom(SecurityFact fact) {
        List<String> secretNames = SecuritySupport.names(fact).stream()
                .filter(candidate -> SecuritySupport.hasWord(candidate, TOKEN_WORDS))
                .distinct().toList();
        if (secretNames.isEmpty()) {
            return null;
        }
        return evidence(fact, "WEAK_RANDOM", fact.api(), "used for "
                + String.join(", ", secretNames), secretNames);
    }

    /**
     * Only the first related name is judged; with none, the name is empty, and maskedSecret then
     * rejects field, variable, assignment, put and setProperty facts.
     */
    static Map<String, Object> credential(SecurityFact fact) {
        String name = SecuritySupport.names(fact).stream().findFirst().orElse("");
        String literal = fact.value() == null ? null : PatternSupport.literal(fact.value());
        String masked = maskedSecret(fact.api(), name, literal);
        if (masked == null) {
            return null;
        }
        return evidence(fact, "CREDENTIAL", name.isEmpty() ? fact.api() : name,
                fact.api() + ": " + masked, List.of(name));
    }

    /**
     * The literal, characters masked: the report shows the user WHICH secret sits in
     * the source without becoming a place that leaks it in full. Null means the fact
     * is not a real credential — a placeholder, a key or URL, a word that merely
     * mentions a secret, a label next to a non-secret name, or a put/setProperty
     * under a key whose last word is not a secret word.
     */
    static String maskedSecret(String how, String name, String literal) {
        if (literal == null || literal.isBlank()) {
            return null;
        }
        // For any api other than field, variable or assignment the name rules are skipped, except
        // that put and setProperty still need a secret word as the key's last word.
        boolean byApi = !how.equals("field") && !how.equals("variable") && !how.equals("assignment");
        List<String> words = SecuritySupport.words(name);
        if (byApi) {
            if (how.equals("put") || how.equals("setProperty")) {
                // Property and map puts count only when the key's last word is itself a secret word.
                if (words.isEmpty() || !SECRET_WORDS.contains(words.get(words.size() - 1))) {
                    return null;
                }
            }
        } else if (words.isEmpty() || !SecuritySupport.hasWord(name, SECRET_WORDS)
                || NOT_SECRET.contains(words.get(words.size() - 1))) {
            return null;
        }
        String v = literal.strip();
        // Lowercases and keeps only letters and digits, so "API-KEY" and a name "api_key" both
        // flatten to "apikey" and the value counts as a label.
        String flat = v.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // A value without digits that contains a secret word describes a secret instead of holding
        // one.
        boolean namesASecret = v.chars().noneMatch(Character::isDigit)
                && SecuritySupport.hasWord(v, SECRET_WORDS);
        // A value that repeats the name or a secret word, or mentions a secret word
        // without any digit, names the secret rather than being it.
        boolean label = flat.isEmpty()
                || flat.equals(name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""))
                || SECRET_WORDS.contains(flat) || PASSWORD_WORDS.contains(flat) || words.contains(flat);
        if (label || namesASecret) {
            return null;
        }
        // Short values, placeholders, keys, URLs, paths and phrases are not secrets.
        if (v.length() < 3 || PLACEHOLDER.matcher(v).matches() || KEY_LIKE.matcher(v).matches()
                || v.contains(" ") || v.contains("/") || v.contains("\\")) {
            return null;
        }
        // Keeps the first character and masks at most eight more: "s3cr3tValue" becomes
        // "s********" plus " (11 characters)", and "ab12" becomes "a***" plus " (4 characters)".
        return v.charAt(0) + "*".repeat(Math.min(8, v.length() - 1)) + " (" + v.length() + " characters)";
    }

    static Map<String, Object> sensitiveLog(SecurityFact fact) {
        List<String> secrets = new ArrayList<>();
        for (String part : fact.details()) {
            // Reduces an accessor to its property: "user.getPassword()" loses "()", then
            // everything up to the last dot, then "get", leaving "Password" to split into words.
            String name = part.endsWith("()") ? part.substring(0, part.length() - 2) : part;
            name = name.substring(name.lastIndexOf('.') + 1);
            if (name.startsWith("get") && name.length() > 3) {
                name = name.substring(3);
            }
            List<String> words = SecuritySupport.words(name);
            // A part counts when its name has a secret word, unless its last word is "pass" or a
            // NOT_SECRET word; the original part text, not the reduced name, is reported.
            if (!words.isEmpty() && SecuritySupport.hasWord(name, SECRET_WORDS)
                    && !words.get(words.size() - 1).equals("pass")
                    && !NOT_SECRET.contains(words.get(words.size() - 1))) {
                secrets.add(part);
            }
        }
        if (secrets.isEmpty()) {
            return null;
        }
        // The subject lists every matched part, and the detail is the logged expression cut to 160
        // characters, or empty when the fact has no value.
        return evidence(fact, "SENSITIVE_LOG", String.join(", ", secrets),
                fact.value() == null ? "" : SecuritySupport.shorten(fact.value().text(), 160), secrets);
    }

    static Map<String, Object> cookie(SecurityFact fact, List<String> required) {
        // The details are treated as the flags the cookie lacks; only those also required are
        // kept, so details ["Secure", "HttpOnly"] with required ["Secure"] report just "missing
        // Secure".
        List<String> missing = new ArrayList<>(fact.details());
        missing.retainAll(required);
        if (missing.isEmpty()) {
            return null;
        }
        // The cookie's subject is the value text, or "?" when the fact carries no value.
        String name = fact.value() == null ? "?" : fact.value().text();
        return evidence(fact, "COOKIE", name, "missing " + String.join(", ", missing), missing);
    }
}
