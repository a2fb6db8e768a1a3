/*
 * Walks a parsed unit and records lifecycle facts of six kinds: INTERRUPT, LOCK_RELEASE,
 * FIXED_LIST, THREADLOCAL_CLEANUP, TRANSACTION_SELF and STREAM_REUSE. Two pre-passes run first:
 * one collects the variables bound to fixed lists, the other the @Transactional methods. A single
 * main visitor then checks catches and method calls against them. Alongside that walk it gathers,
 * for each local variable, its stream operations and assignments. Stream reuse is judged only
 * after the walk, once those events can be sorted into source order. Every fact goes through add,
 * which pairs the offending node with the member that holds it.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.LifecycleFact;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.UnionType;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fills the facts of broken lifecycle contracts (patterns: lifecycle). A fact's primary range is the place that
 * breaks the contract, its range the member holding it.
 */
final class LifecycleCollector {

    private static final Set<String> TRANSACTIONAL = Set.of("org.springframework.transaction.annotation.Transactional",
            "javax.transaction.Transactional", "jakarta.transaction.Transactional");

    /**
     * Only the method name is checked here; the receiver must still be a fixed-list factory call
     * or a tracked fixed variable.
     */
    private static final Set<String> FIXED_LIST_CHANGES = Set.of("add", "remove", "clear");
    /** Stream calls that leave the stream usable. */
    private static final Set<String> NOT_CONSUMING = Set.of("close", "isParallel", "parallel", "sequential",
            "onClose");

    private LifecycleCollector() {
    }

    static void collect(JavaExtraction x) {
        // Both pre-passes cover the whole unit before the main walk, so a use is matched whether
        // its declaration comes before or after it in the source.
        Set<String> fixedLists = fixedLists(x);
        List<MethodDeclaration> transactional = transactional(x);
        // Maps a local's binding key to its stream operations and assignments. These are in visit
        // order here and are sorted by streamReuse.
        Map<String, List<ASTNode>> streamEvents = new HashMap<>();
        x.unit.accept(new ASTVisitor() {
            @Override
            public boolean visit(CatchClause c) {
                if (catchesInterrupt(x, c.getException().getType()) && !restoresOrRethrows(x, c)) {
                    add(x, "INTERRUPT", c.getException().getName().getIdentifier(),
                            "catch of InterruptedException neither restores the interrupt nor rethrows", c);
                }
                return true;
            }

            @Override
            public boolean visit(MethodInvocation m) {
                String name = m.getName().getIdentifier();
                Expression receiver = m.getExpression();
                IVariableBinding variable = variable(receiver);
                // Only a no-argument lock() on an expression whose static type derives from Lock
                // counts. A lock() that is properly released makes this condition false and falls
                // through to the later branches, which cannot match the name "lock".
                if (name.equals("lock") && m.arguments().isEmpty() && isA(receiver, "java.util.concurrent.locks.Lock")
                        && !unlockedInFollowingFinally(x, m)) {
                    add(x, "LOCK_RELEASE", x.text(receiver),
                            "lock() without unlock() in the finally block of a try that follows it", m);
                } else if (FIXED_LIST_CHANGES.contains(name)
                        && (fixedListFactory(receiver) || variable != null && fixedLists.contains(variable.getKey()))) {
                    add(x, "FIXED_LIST", x.text(receiver),
                            name + "() on a fixed list made by Arrays.asList or List.of (UnsupportedOperationException)",
                            m);
                } else if (name.equals("set") && isA(receiver, "java.lang.ThreadLocal")
                        && !removedInFinally(x, m, receiver)) {
                    add(x, "THREADLOCAL_CLEANUP", x.text(receiver),
                            "ThreadLocal.set(...) without remove() in a finally block of the method", m);
                } else if (receiver == null || receiver instanceof ThisExpression t && t.getQualifier() == null) {
                    MethodDeclaration callee = selfCallee(m, transactional);
                    if (callee != null) {
                        add(x, "TRANSACTION_SELF", name, "call through this to @Transactional " + x.signature(callee)
                                + " bypasses the Spring proxy", m);
                    }
                }
                // Stream tracking sits outside the else-if chain, so one call can feed both.
                // Fields are excluded, and calls in NOT_CONSUMING are not recorded as uses.
                if (variable != null && !variable.isField() && isA(receiver, "java.util.stream.BaseStream")
                        && !NOT_CONSUMING.contains(name)) {
                    streamEvents.computeIfAbsent(variable.getKey(), k -> new ArrayList<>()).add(m);
                }
                return true;
            }

            @Override
            public boolean visit(Assignment a) {
                // Every assignment to a local is recorded, whatever its type. A key that never
                // gets a stream operation holds only assignments, and those produce no fact.
                IVariableBinding variable = variable(a.getLeftHandSide());
                if (variable != null && !variable.isField()) {
                    streamEvents.computeIfAbsent(variable.getKey(), k -> new ArrayList<>()).add(a);
                }
                return true;
            }
        });
        // Must run after the walk, because reuse is decided over each variable's complete, sorted
        // event list.
        streamReuse(x, streamEvents);
    }

    private static void add(JavaExtraction x, String kind, String subject, String detail, ASTNode at) {
        ASTNode member = at;
        // Climbs to the nearest body declaration, such as a method, field or initializer. A node
        // inside a lambda therefore reports its enclosing method, and the root is used if no
        // declaration is found.
        while (member.getParent() != null && !(member instanceof BodyDeclaration)) {
            member = member.getParent();
        }
        x.facts.patterns().lifecycle().add(new LifecycleFact(kind, subject, detail, x.range(member), x.range(at),
                x.memberSignature(at)));
    }

    /** The local variable or field an expression names (a simple name or this.field); null otherwise. */
    private static IVariableBinding variable(Expression e) {
        // A null expression fails both instanceof tests, so the method returns null for an
        // unqualified call's missing receiver. A name qualified by anything other than this is not
        // resolved.
        SimpleName name = e instanceof SimpleName s ? s
                : e instanceof FieldAccess f && f.getExpression() instanceof ThisExpression ? f.getName() : null;
        return name != null && name.resolveBinding() instanceof IVariableBinding v ? v : null;
    }

    /** Whether the expression's static type is, or derives from, the named class or interface. */
    private static boolean isA(Expression e, String type) {
        // A null expression passes a null binding on to JavaExtraction.isA.
        ITypeBinding t = e == null ? null : e.resolveTypeBinding();
        return JavaExtraction.isA(t, type);
    }

    // --- INTERRUPT ------------------------------------------------------------------------------

    private static boolean catchesInterrupt(JavaExtraction x, Type type) {
        if (type instanceof UnionType u) {
            // In a multi-catch such as catch (IOException | InterruptedException e), any matching
            // alternative counts.
            return u.types().stream().anyMatch(t -> catchesInterrupt(x, (Type) t));
        }
        // The name must match exactly; subclasses of InterruptedException are not recognised here.
        return "java.lang.InterruptedException".equals(x.typeName(type));
    }

    /** Thread...interrupt() called in the catch body, or the exception (or an InterruptedException) thrown. */
    private static boolean restoresOrRethrows(JavaExtraction x, CatchClause c) {
        IVariableBinding caught = c.getException().resolveBinding();
        // A one-element array lets the anonymous visitor set the result. The visitor also descends
        // into lambdas and anonymous classes inside the catch body.
        boolean[] found = {false};
        c.getBody().accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                // An unqualified interrupt() counts, and so does
                // Thread.currentThread().interrupt(), whose receiver is typed Thread.
                found[0] |= m.getName().getIdentifier().equals("interrupt") && m.arguments().isEmpty()
                        && (m.getExpression() == null || isA(m.getExpression(), "java.lang.Thread"));
                return true;
            }

            @Override
            public boolean visit(ThrowStatement t) {
                IVariableBinding thrown = variable(t.getExpression());
                // && binds tighter than ||. So throw e matches the caught variable, and throw new
                // InterruptedException() matches by type, while throw new RuntimeException(e)
                // matches neither.
                found[0] |= caught != null && caught.isEqualTo(thrown)
                        || isA(t.getExpression(), "java.lang.InterruptedException");
                return true;
            }
        });
        return found[0];
    }

    // --- LOCK_RELEASE, THREADLOCAL_CLEANUP ------------------------------------------------------

    /** lock() as a statement followed, in the same block, by a try whose finally calls unlock() on the lock. */
    private static boolean unlockedInFollowingFinally(JavaExtraction x, MethodInvocation lock) {
        // lock() must be a whole statement directly inside a block. One nested in an expression or
        // an unbraced branch returns false and is reported.
        if (!(lock.getParent() instanceof ExpressionStatement s) || !(s.getParent() instanceof Block block)) {
            return false;
        }
        List<?> statements = block.statements();
        // Any later try in the same block counts, not only the next statement. For example,
        // lock.lock(); prepare(); try { ... } finally { lock.unlock(); } passes.
        for (Object o : statements.subList(statements.indexOf(s) + 1, statements.size())) {
            if (o instanceof TryStatement t && t.getFinally() != null
                    && calls(x, t.getFinally(), lock.getExpression(), "unlock")) {
                return true;
            }
        }
        return false;
    }

    /** A remove() on the same thread-local in any finally block of the method holding the set(...). */
    private static boolean removedInFinally(JavaExtraction x, MethodInvocation set, Expression receiver) {
        ASTNode member = set;
        // Uses the same member lookup as add. Every try in that member is searched, whether it
        // comes before or after the set(...).
        while (member.getParent() != null && !(member instanceof BodyDeclaration)) {
            member = member.getParent();
        }
        boolean[] found = {false};
        member.accept(new ASTVisitor() {
            @Override
            public boolean visit(TryStatement t) {
                found[0] |= t.getFinally() != null && calls(x, t.getFinally(), receiver, "remove");
                return true;
            }
        });
        return found[0];
    }

    /** Whether the block calls the named method, without arguments, on the same variable (else text) as given. */
    private static boolean calls(JavaExtraction x, Block block, Expression receiver, String method) {
        // When the receiver names a variable, bindings are compared; otherwise the receivers must
        // have identical source text, such as holder.locks.get(k).
        IVariableBinding v = variable(receiver);
        boolean[] found = {false};
        block.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                // m.getExpression() != null means an unqualified unlock() or remove() never
                // matches.
                found[0] |= m.getName().getIdentifier().equals(method) && m.arguments().isEmpty()
                        && m.getExpression() != null && (v != null ? v.isEqualTo(variable(m.getExpression()))
                        : x.text(m.getExpression()).equals(x.text(receiver)));
                return true;
            }
        });
        return found[0];
    }

    // --- FIXED_LIST -----------------------------------------------------------------------------

    private static boolean fixedListFactory(Expression e) {
        // An unresolved call is never treated as a factory.
        if (!(e instanceof MethodInvocation m) || m.resolveMethodBinding() == null) {
            return false;
        }
        // The erasure makes the declaring class of List.of read java.util.List rather than a
        // parameterised form.
        String type = m.resolveMethodBinding().getDeclaringClass().getErasure().getQualifiedName();
        String name = m.getName().getIdentifier();
        return type.equals("java.util.Arrays") && name.equals("asList")
                || type.equals("java.util.List") && name.equals("of");
    }

    /** Keys of the variables initialized by Arrays.asList or List.of and never assigned again. */
    private static Set<String> fixedLists(JavaExtraction x) {
        Set<String> fixed = new HashSet<>();
        Set<String> assigned = new HashSet<>();
        // Collects declarations with a factory initializer and every assigned variable. Order does
        // not matter, because the subtraction happens after the walk.
        x.unit.accept(new ASTVisitor() {
            @Override
            public void endVisit(VariableDeclarationFragment d) {
                declared(d);
            }

            @Override
            public void endVisit(SingleVariableDeclaration d) {
                declared(d);
            }

            private void declared(VariableDeclaration d) {
                if (fixedListFactory(d.getInitializer()) && d.resolveBinding() != null) {
                    fixed.add(d.resolveBinding().getKey());
                }
            }

            @Override
            public boolean visit(Assignment a) {
                // Any assignment, including this.f = ... or another List.of(...), removes the
                // variable from the fixed set.
                IVariableBinding v = variable(a.getLeftHandSide());
                if (v != null) {
                    assigned.add(v.getKey());
                }
                return true;
            }
        });
        // For var l = List.of(1); l = new ArrayList<>(l); l.add(2); the key of l is in both sets
        // and is dropped, so the add is not reported.
        fixed.removeAll(assigned);
        return fixed;
    }

    // --- STREAM_REUSE ---------------------------------------------------------------------------

    /**
     * Per stream variable, its operations and assignments in source order (an assignment counts where it ends,
     * after its right side ran): an operation after another one with no assignment between reuses the stream.
     */
    private static void streamReuse(JavaExtraction x, Map<String, List<ASTNode>> events) {
        for (List<ASTNode> list : events.values()) {
            // For Stream s; s = s.filter(p); s.count(); the filter starts inside the assignment
            // and sorts before the assignment's end. The assignment then resets consumed, so
            // count() is not reported.
            list.sort((a, b) -> Integer.compare(effectOffset(a), effectOffset(b)));
            MethodInvocation consumed = null;
            for (ASTNode e : list) {
                if (e instanceof Assignment) {
                    consumed = null;
                } else if (consumed != null && !exitsBefore(consumed, e)) {
                    MethodInvocation m = (MethodInvocation) e;
                    add(x, "STREAM_REUSE", x.text(m.getExpression()), "stream consumed again by "
                            + m.getName().getIdentifier() + "() after " + consumed.getName().getIdentifier()
                            + "() (IllegalStateException)", m);
                } else {
                    consumed = (MethodInvocation) e;
                }
            }
        }
    }

    /**
     * Whether a use is in a statement, or a block, that ends in return or throw before the later node, or in the
     * then branch of an if or ?: whose else branch holds the later node.
     */
    private static boolean exitsBefore(ASTNode use, ASTNode later) {
        // Walks from the earlier use up to its body declaration and stops at the first ancestor
        // whose path cannot reach the later node.
        for (ASTNode n = use; !(n instanceof BodyDeclaration); n = n.getParent()) {
            // For a block, its last statement is checked; any other node is checked itself. So in
            // if (c) { s.forEach(p); return; } s.count(); the then-block ends in return and does
            // not contain count().
            Object last = n instanceof Block b && !b.statements().isEmpty()
                    ? b.statements().get(b.statements().size() - 1) : n;
            if ((last instanceof ReturnStatement || last instanceof ThrowStatement)
                    && !JavaExtraction.isWithin(later, n)
                    || n.getParent() instanceof IfStatement i && n == i.getThenStatement()
                            && JavaExtraction.isWithin(later, i.getElseStatement())
                    || n.getParent() instanceof ConditionalExpression c && n == c.getThenExpression()
                            && JavaExtraction.isWithin(later, c.getElseExpression())) {
                return true;
            }
        }
        return false;
    }

    /** Where an event takes effect: an assignment at its end, an operation where it starts. */
    private static int effectOffset(ASTNode e) {
        // For s = s.filter(p) spanning offsets 100 to 115, the filter call sorts at about 104 and
        // the assignment at 115.
        return e instanceof Assignment ? e.getStartPosition() + e.getLength() : e.getStartPosition();
    }

    // --- TRANSACTION_SELF -----------------------------------------------------------------------

    private static List<MethodDeclaration> transactional(JavaExtraction x) {
        // Collects annotated methods of every type in the unit, nested and anonymous ones
        // included; selfCallee restricts them to the caller's own type.
        List<MethodDeclaration> found = new ArrayList<>();
        x.unit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration m) {
                for (Object o : m.modifiers()) {
                    // The written annotation name passes through x.known with the set as its test,
                    // and only a result that is in TRANSACTIONAL is accepted.
                    if (o instanceof Annotation a && TRANSACTIONAL.contains(
                            x.known(a.getTypeName().getFullyQualifiedName(), TRANSACTIONAL::contains))) {
                        found.add(m);
                    }
                }
                return true;
            }
        });
        return found;
    }

    /** The @Transactional method of the caller's own class that an unqualified or this. call invokes. */
    private static MethodDeclaration selfCallee(MethodInvocation call, List<MethodDeclaration> transactional) {
        IMethodBinding b = call.resolveMethodBinding();
        for (MethodDeclaration m : transactional) {
            // With both bindings resolved, the generic declaration of the call is compared with
            // the method. Otherwise the name and argument count decide, so save(a, b) matches any
            // @Transactional save with two parameters.
            boolean same = b != null && m.resolveBinding() != null
                    ? b.getMethodDeclaration().isEqualTo(m.resolveBinding())
                    : m.getName().getIdentifier().equals(call.getName().getIdentifier())
                            && m.parameters().size() == call.arguments().size();
            // Enclosing type nodes are compared by identity, so a @Transactional method of another
            // type in the same unit never matches. The first match is returned.
            if (same && JavaExtraction.enclosingType(call) == JavaExtraction.enclosingType(m)) {
                return m;
            }
        }
        return null;
    }
}
