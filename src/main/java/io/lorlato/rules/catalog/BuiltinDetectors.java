/*
 * Supplies the detector catalog that Main hands to Engine: a new instance of each built-in
 * detector class, 53 from the java detectors package and 2 from the xml package. The order of this
 * list is the order in which Engine selects, runs and lists detectors, and so the order of report
 * lines for a file. Engine keys detectors and their parameters by descriptor id, so each id in
 * this list has to be unique.
 */
package io.lorlato.rules.catalog;

import io.lorlato.rules.spi.Detector;

import java.util.List;

/** The built-in ("BUILTIN") detectors, listed once. */
public final class BuiltinDetectors {

    private BuiltinDetectors() {
    }

    /**
     * Each call creates fresh detector objects, so two Engines built from separate calls share no
     * detector instance. List.of returns an unmodifiable list and rejects null entries, so adding
     * a detector means adding its constructor call here. Engine runs a detector only on files
     * whose fact model matches its descriptor, so entries from both packages can sit in one list.
     */
    public static List<Detector> all() {
        return List.of(
                new io.lorlato.detectors.java.AccessorFieldMismatchDetector(),
                new io.lorlato.detectors.java.ArrayDuplicateReferenceDetector(),
                new io.lorlato.detectors.java.ArrayToStringDetector(),
                new io.lorlato.detectors.java.AssignmentConditionDetector(),
                new io.lorlato.detectors.java.BigDecimalDivideDetector(),
                new io.lorlato.detectors.java.BigDecimalDoubleDetector(),
                new io.lorlato.detectors.java.BigDecimalSetScaleDetector(),
                new io.lorlato.detectors.java.CopyMismatchDetector(),
                new io.lorlato.detectors.java.DateFieldOffsetDetector(),
                new io.lorlato.detectors.java.DatePatternDetector(),
                new io.lorlato.detectors.java.DefaultCharsetDetector(),
                new io.lorlato.detectors.java.DeserializationDetector(),
                new io.lorlato.detectors.java.DoubleCheckedLockingDetector(),
                new io.lorlato.detectors.java.DuplicateConditionDetector(),
                new io.lorlato.detectors.java.DuplicateKeyDetector(),
                new io.lorlato.detectors.java.DuplicateSetterDetector(),
                new io.lorlato.detectors.java.EmptyBodyDetector(),
                new io.lorlato.detectors.java.EmptyCatchDetector(),
                new io.lorlato.detectors.java.EqualsCallDetector(),
                new io.lorlato.detectors.java.EqualsHashCodeDetector(),
                new io.lorlato.detectors.java.EqualsOverloadDetector(),
                new io.lorlato.detectors.java.FinallyJumpDetector(),
                new io.lorlato.detectors.java.FlowAnalysisDetector(),
                new io.lorlato.detectors.java.FormatArgumentsDetector(),
                new io.lorlato.detectors.java.IdenticalBranchesDetector(),
                new io.lorlato.detectors.java.IdenticalOperandsDetector(),
                new io.lorlato.detectors.java.IgnoredResultDetector(),
                new io.lorlato.detectors.java.IntOverflowDetector(),
                new io.lorlato.detectors.java.IntegerDivisionDetector(),
                new io.lorlato.detectors.java.JdbcIndexDetector(),
                new io.lorlato.detectors.java.JdbcPlaceholderDetector(),
                new io.lorlato.detectors.java.LifecycleDetector(),
                new io.lorlato.detectors.java.LogConcatenationDetector(),
                new io.lorlato.detectors.java.LoopModificationDetector(),
                new io.lorlato.detectors.java.LoopUpdateMismatchDetector(),
                new io.lorlato.detectors.java.LoopWorkDetector(),
                new io.lorlato.detectors.java.NullCheckDereferenceDetector(),
                new io.lorlato.detectors.java.NumberedSequenceDetector(),
                new io.lorlato.detectors.java.OddCheckDetector(),
                new io.lorlato.detectors.java.RandomCastDetector(),
                new io.lorlato.detectors.java.ReferenceComparisonDetector(),
                new io.lorlato.detectors.java.ReferenceReplacementDetector(),
                new io.lorlato.detectors.java.RegexLiteralDetector(),
                new io.lorlato.detectors.java.RequestIdAccessDetector(),
                new io.lorlato.detectors.java.RequestStateDetector(),
                new io.lorlato.detectors.java.SecurityApiDetector(),
                new io.lorlato.detectors.java.SelfAssignmentDetector(),
                new io.lorlato.detectors.java.SharedFormatterDetector(),
                new io.lorlato.detectors.java.SqlInjectionDetector(),
                new io.lorlato.detectors.java.StringConcatInLoopDetector(),
                new io.lorlato.detectors.java.SwitchFallthroughDetector(),
                new io.lorlato.detectors.java.TaintedSinkDetector(),
                new io.lorlato.detectors.java.UnthrownExceptionDetector(),
                new io.lorlato.detectors.xml.DynamicWhereDetector(),
                new io.lorlato.detectors.xml.MapperSubstitutionDetector());
    }
}
