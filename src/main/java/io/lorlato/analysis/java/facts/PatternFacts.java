/*
 * Groups the pattern facts of one Java file into separately typed lists, one per fact family, all
 * created empty when the holder is constructed. Every accessor hands back the live backing list
 * rather than a copy, so the extractor fills the families by appending through the getters and any
 * reader sees those additions immediately. Nothing here sorts, deduplicates or synchronizes the
 * lists, so their order is whatever order the facts were added in, and concurrent filling and
 * reading would need outside coordination.
 */
package io.lorlato.analysis.java.facts;

import java.util.ArrayList;
import java.util.List;

/** The pattern facts of one Java file, one list a family; the extractor fills them. */
public final class PatternFacts {

    /**
     * Every field is final, so each list object keeps its identity for the holder's lifetime; only
     * its contents grow.
     */
    private final List<TypeFact> types = new ArrayList<>();
    private final List<EqualsOverloadFact> equalsOverloads = new ArrayList<>();
    private final List<FieldFact> fields = new ArrayList<>();
    private final List<AccessorFact> accessors = new ArrayList<>();
    private final List<FieldWriteFact> fieldWrites = new ArrayList<>();
    private final List<LoopFact> loops = new ArrayList<>();
    private final List<EmptyBodyFact> emptyBodies = new ArrayList<>();
    private final List<EmptyCatchFact> emptyCatches = new ArrayList<>();
    private final List<FinallyJumpFact> finallyJumps = new ArrayList<>();
    private final List<SwitchFact> switches = new ArrayList<>();
    private final List<ConditionChainFact> conditionChains = new ArrayList<>();
    private final List<IdenticalBranchesFact> identicalBranches = new ArrayList<>();
    private final List<DoubleCheckedLockingFact> doubleCheckedLocks = new ArrayList<>();
    private final List<SelfAssignmentFact> selfAssignments = new ArrayList<>();
    private final List<ExpressionFact> expressions = new ArrayList<>();
    private final List<MultiplicationFact> multiplications = new ArrayList<>();
    private final List<InvocationFact> invocations = new ArrayList<>();
    private final List<SetterCallFact> setterCalls = new ArrayList<>();
    private final List<KeyedCallFact> keyedCalls = new ArrayList<>();
    /**
     * Problem facts live in the same holder as the syntactic pattern families, so a consumer reads
     * both from one PatternFacts instance of the file.
     */
    private final List<CompilerProblemFact> compilerProblems = new ArrayList<>();
    private final List<LifecycleFact> lifecycle = new ArrayList<>();

    /**
     * Like each getter below, returns the backing list itself, so clearing or replacing elements
     * through it also changes what later readers of the same family see.
     */
    public List<TypeFact> types() {
        return types;
    }

    public List<EqualsOverloadFact> equalsOverloads() {
        return equalsOverloads;
    }

    public List<FieldFact> fields() {
        return fields;
    }

    public List<AccessorFact> accessors() {
        return accessors;
    }

    public List<FieldWriteFact> fieldWrites() {
        return fieldWrites;
    }

    public List<LoopFact> loops() {
        return loops;
    }

    public List<EmptyBodyFact> emptyBodies() {
        return emptyBodies;
    }

    public List<EmptyCatchFact> emptyCatches() {
        return emptyCatches;
    }

    public List<FinallyJumpFact> finallyJumps() {
        return finallyJumps;
    }

    public List<SwitchFact> switches() {
        return switches;
    }

    public List<ConditionChainFact> conditionChains() {
        return conditionChains;
    }

    public List<IdenticalBranchesFact> identicalBranches() {
        return identicalBranches;
    }

    public List<DoubleCheckedLockingFact> doubleCheckedLocks() {
        return doubleCheckedLocks;
    }

    public List<SelfAssignmentFact> selfAssignments() {
        return selfAssignments;
    }

    public List<ExpressionFact> expressions() {
        return expressions;
    }

    public List<MultiplicationFact> multiplications() {
        return multiplications;
    }

    public List<InvocationFact> invocations() {
        return invocations;
    }

    public List<SetterCallFact> setterCalls() {
        return setterCalls;
    }

    public List<KeyedCallFact> keyedCalls() {
        return keyedCalls;
    }

    public List<CompilerProblemFact> compilerProblems() {
        return compilerProblems;
    }

    /**
     * The last family; a new family needs its own final list field and getter here, following the
     * same pattern as the others, since nothing iterates over the families generically.
     */
    public List<LifecycleFact> lifecycle() {
        return lifecycle;
    }
}
