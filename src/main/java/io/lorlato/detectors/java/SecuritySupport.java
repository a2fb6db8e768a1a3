/*
 * Static helpers shared by the security detectors. The first group filters a file's security facts
 * by kind, finds the range of the enclosing declaration, and builds evidence maps and related
 * source locations from value origins. It then assembles a finding whose key joins the member
 * signature, a suffix and the primary range's start offset. A second group splits identifiers into
 * lowercase words, matches them against a vocabulary, and reads "prefix=value" entries from a
 * fact's details. No state is held, so each method depends only on its arguments.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.analysis.java.facts.SecurityFact;
import io.lorlato.analysis.java.facts.SecurityKind;
import io.lorlato.analysis.java.facts.ValueOrigin;
import io.lorlato.api.Location;
import io.lorlato.api.SourceRange;
import io.lorlato.rules.spi.DetectorFinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Shared helpers for the security detectors. */
final class SecuritySupport {

    private SecuritySupport() {
    }

    /** Facts restricted to one sub-kind. */
    static List<SecurityFact> facts(JavaFileFacts facts, SecurityKind kind) {
        return facts.security().stream().filter(fact -> fact.kind() == kind).toList();
    }

    /** Range of the declaration owning the fact, or the fact's own range. */
    static SourceRange container(JavaFileFacts facts, SecurityFact fact) {
        // When no member matches the fact's signature, the fact's own range is used instead.
        return facts.member(fact.memberSignature())
                .map(MemberFact::range).orElse(fact.range());
    }

    static String group(ValueOrigin origin) {
        // Every request-derived origin kind falls into one "REQUEST" group, and any other kind
        // keeps its enum name.
        return origin.kind().request() ? "REQUEST" : origin.kind().name();
    }

    static Map<String, Object> taintEvidence(SecurityFact fact, List<ValueOrigin> origins) {
        Map<String, Object> ev = new LinkedHashMap<>();
        // Origins must be non-empty, because get(0) throws otherwise. The first origin fills the
        // single source fields, while "sources" lists every distinct origin text in input order.
        ValueOrigin first = origins.get(0);
        ev.put("api", fact.api());
        // A null value is recorded as empty text, and longer text is cut to 160 characters by
        // shorten.
        ev.put("value", shorten(fact.value() == null ? "" : fact.value().text(), 160));
        ev.put("source", first.text());
        ev.put("sourceKind", first.kind().name());
        if (first.name() != null) {
            ev.put("sourceName", first.name());
        }
        ev.put("sources", origins.stream().map(ValueOrigin::text).distinct().toList());
        ev.put("validated", fact.validated());
        return ev;
    }

    static List<Location> originLocations(JavaFileFacts facts, List<ValueOrigin> origins) {
        List<Location> out = new ArrayList<>();
        for (ValueOrigin origin : origins) {
            // At most four related locations are kept, taken in input order; later origins are
            // passed over.
            if (out.size() < 4) {
                out.add(PatternSupport.related(facts, origin.range(), "source"));
            }
        }
        return out;
    }

    static DetectorFinding finding(JavaFileFacts facts, SecurityFact fact, String containerSuffix,
                                   SourceRange container, List<Location> related,
                                   Map<String, Object> evidence, String evidenceKind, String anchor) {
        // For example, signature "A#m()", suffix "sql" and start offset 120 give the key
        // "A#m()/sql@120", so two facts with the same suffix in one member differ only by offset.
        return PatternSupport.finding(fact.memberSignature(),
                fact.memberSignature() + "/" + containerSuffix + "@" + fact.primary().startOffset,
                container, fact.primary(), related, evidence,
                PatternSupport.quality(facts, fact.value()), evidenceKind, anchor);
    }

    static String shorten(String text, int max) {
        // Over-long text ends up exactly max characters long: with max 160, 159 characters are
        // kept and the ellipsis is added.
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }

    // --- identifier vocabulary ----------------------------------------------------------

    /** Splits camelCase / snake / kebab identifiers into lowercase words. */
    static List<String> words(String name) {
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // There are three boundaries: any non-letter-or-digit character, an uppercase letter
            // after a lowercase one, and an uppercase letter between an uppercase and a lowercase
            // one. Tracing "getURLParser" splits at U and at P, giving "get", "url", "parser".
            boolean boundary = !Character.isLetterOrDigit(ch)
                    || (Character.isUpperCase(ch) && i > 0
                    && (Character.isLowerCase(name.charAt(i - 1))
                    || (i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1))
                    && Character.isUpperCase(name.charAt(i - 1)))));
            if (boundary && word.length() > 0) {
                out.add(word.toString().toLowerCase(Locale.ROOT));
                word.setLength(0);
            }
            // Separators end a word but are never appended, so "a__b" yields just "a" and "b".
            if (Character.isLetterOrDigit(ch)) {
                word.append(ch);
            }
        }
        if (word.length() > 0) {
            out.add(word.toString().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** Whether any word — or any adjacent word pair (verification + code) — is in the set. */
    static boolean hasWord(String name, Set<String> words) {
        // The pair check joins adjacent words without a separator, so "verification_code" matches
        // a set entry "verificationcode".
        List<String> wordList = words(name);
        for (int i = 0; i < wordList.size(); i++) {
            if (words.contains(wordList.get(i))
                    || (i + 1 < wordList.size() && words.contains(wordList.get(i) + wordList.get(i + 1)))) {
                return true;
            }
        }
        return false;
    }

    static List<String> names(SecurityFact fact) {
        // A fact may carry several "name=" entries; all are returned in order with the
        // five-character prefix removed.
        return fact.details().stream()
                .filter(item -> item.startsWith("name="))
                .map(item -> item.substring(5))
                .collect(Collectors.toList());
    }

    static String detail(SecurityFact fact, String prefix) {
        // Only the first entry starting with the prefix counts, and null is returned when none
        // does.
        return fact.details().stream().filter(item -> item.startsWith(prefix))
                .map(item -> item.substring(prefix.length())).findFirst().orElse(null);
    }
}
