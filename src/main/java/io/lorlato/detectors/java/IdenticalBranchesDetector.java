/*
 * Reports if/else chains whose branches repeat the same statements, by filtering precomputed
 * IdenticalBranchesFact records. A record is skipped if it is jump-only, below minStatements, or a
 * partial repeat when branches is ALL. In a chain where every branch is identical, only the record
 * ending at the last branch is reported. Each finding cites the repeating branch and attaches the
 * first branch as a related location.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.IdenticalBranchesFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.rules.spi.Detector;
import io.lorlato.rules.spi.DetectorDescriptor;
import io.lorlato.rules.spi.DetectorInput;
import io.lorlato.rules.spi.DetectorParameters;
import io.lorlato.rules.spi.FindingSink;
import io.lorlato.rules.spi.ParameterSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An {@code if}/{@code else} (or {@code else if} chain) where two branches repeat the same
 * statements. Branches consisting only of jumps ({@code return x;} / {@code throw e;} /
 * {@code break;}) are skipped.
 */
public final class IdenticalBranchesDetector implements Detector {

    public static final String ID = "java.condition.identical-branches";

    /**
     * Defaults report only fully identical chains, with branches of at least one statement;
     * minStatements is limited to 1 through 100.
     */
    private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(
        ID,
        "An if / else (or else-if chain ending with else) whose branches all have the same statements.",
        List.of("java.ast.statements.v1"),
        List.of(
            ParameterSpec.enumOf(
                "branches", "ALL", List.of("ALL", "ANY"),
                "ALL: only chains ending with else whose branches are all the same; ANY: any branch that repeats an earlier one."),
            ParameterSpec.integer(
                "minStatements", 1L, 1L, 100L,
                "Smallest branch, in statements (nested ones included), to report.")),
        List.of("firstBranch", "secondBranch", "branches", "statements", "allIdentical"));

    @Override
    public DetectorDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink,
                        CancelToken cancel) {
        JavaFileFacts facts = input.facts();
        boolean onlyAll = params.getEnum("branches").equals("ALL");
        int minStatements = params.getInt("minStatements");

        PatternSupport.Anchors anchors = new PatternSupport.Anchors();
        for (IdenticalBranchesFact b : facts.patterns().identicalBranches()) {
            if (cancel.shouldStop()) {
                return;
            }
            if (b.onlyJumps() || b.statements() < minStatements) {
                continue;
            }
            // In ALL mode, chains where only some branches repeat are dropped; ANY mode keeps each
            // repeating pair.
            if (onlyAll && !b.allIdentical()) {
                continue;
            }
            // An all-identical chain is reported once, at its last branch.
            if (b.allIdentical() && b.second() != b.branches()) {
                continue;
            }

            Map<String, Object> ev = new LinkedHashMap<>();
            ev.put("firstBranch", b.first());
            ev.put("secondBranch", b.second());
            ev.put("branches", b.branches());
            ev.put("statements", b.statements());
            ev.put("allIdentical", b.allIdentical());
            // The key ends with the second branch's index so that several repeating pairs in one
            // chain get distinct keys; the whole statement's range and the second branch's range
            // are both passed, with the first branch as the related "same statements" location.
            sink.finding(PatternSupport.finding(
                b.memberSignature(),
                b.memberSignature() + "/branches@" + b.range().startOffset + "/" + b.second(),
                b.range(), b.secondRange(),
                List.of(PatternSupport.related(facts, b.firstRange(), "same statements")),
                ev, PatternSupport.quality(facts),
                "IDENTICAL_BRANCHES",
                anchors.of(b.memberSignature() + "|branches " + b.first() + "=" + b.second() + "/"
                    + b.branches())));
        }
    }
}
