/*
 * Turns selected JDT compiler problems of a parsed unit into CompilerProblemFact entries on the
 * extraction's compilerProblems list. collect walks the unit's problems and keeps those whose ID
 * has a kind in KINDS. It locates the AST node spanning each problem's source range and picks
 * nullFact, unlikelyFact or resourceFact by kind. For a leak, the variable's declaration is looked
 * up in the enclosing method or lambda, and from it come the expression that produced the
 * resource, the producing type and method, and an excuse when a close helper takes the variable.
 * These problems are only reported when the parser options raise them, as
 * JavaFactExtractor.options does.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.CompilerProblemFact;
import io.lorlato.analysis.java.facts.CompilerProblemKind;

import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Fills the facts of JDT's flow-analysis problems (patterns: compilerProblems). */
final class FlowProblemCollector {

    /**
     * Problem IDs not in this map are skipped by collect. The four resource kinds reach
     * resourceFact through the switch's default branch.
     */
    private static final Map<Integer, CompilerProblemKind> KINDS = Map.of(
            IProblem.UnclosedCloseable, CompilerProblemKind.RESOURCE_NEVER_CLOSED,
            IProblem.UnclosedCloseableAtExit, CompilerProblemKind.RESOURCE_NOT_CLOSED_AT_EXIT,
            IProblem.PotentiallyUnclosedCloseable, CompilerProblemKind.RESOURCE_MAY_NOT_BE_CLOSED,
            IProblem.PotentiallyUnclosedCloseableAtExit, CompilerProblemKind.RESOURCE_MAY_NOT_BE_CLOSED_AT_EXIT,
            IProblem.NullLocalVariableReference, CompilerProblemKind.NULL_VARIABLE,
            IProblem.NullUnboxing, CompilerProblemKind.NULL_UNBOXING,
            IProblem.UnlikelyCollectionMethodArgumentType, CompilerProblemKind.UNLIKELY_ARGUMENT);

    private FlowProblemCollector() {
    }

    static void collect(JavaExtraction x) {
        for (IProblem p : x.unit.getProblems()) {
            CompilerProblemKind kind = KINDS.get(p.getID());
            if (kind == null) {
                continue;
            }
            // NodeFinder takes a start and a length, while JDT's source end is inclusive; a
            // problem spanning offsets 100 to 104 gives length 104 + 1 - 100 = 5.
            NodeFinder finder = new NodeFinder(x.unit, p.getSourceStart(), p.getSourceEnd() + 1 - p.getSourceStart());
            // The node that exactly matches the range is preferred; when none matches exactly, the
            // smallest node enclosing the range is used.
            ASTNode node = finder.getCoveredNode() != null ? finder.getCoveredNode() : finder.getCoveringNode();
            CompilerProblemFact fact = switch (kind) {
                case NULL_VARIABLE, NULL_UNBOXING -> nullFact(x, kind, p.getMessage(), node);
                case UNLIKELY_ARGUMENT -> unlikelyFact(x, p.getMessage(), node);
                // For the resource kinds the first problem argument is the name JDT reports; a
                // name starting with "<" marks an expression that was never assigned to a
                // variable, and resourceFact branches on that.
                default -> resourceFact(x, kind, p.getMessage(), p.getArguments()[0], node);
            };
            // Facts are appended in the order the unit lists its problems.
            x.facts.patterns().compilerProblems().add(fact);
        }
    }

    /**
     * The type is resolved only when the problem node is an expression; the three null slots
     * (origin or call text, producer or collection, excuse) are filled only by the other two
     * kinds.
     */
    private static CompilerProblemFact nullFact(JavaExtraction x, CompilerProblemKind kind, String message,
            ASTNode node) {
        Expression e = node instanceof Expression ex ? ex : null;
        String type = e == null ? null : x.typeName(e.resolveTypeBinding());
        return new CompilerProblemFact(kind, message, subject(x, node), type, null, null, null, x.range(node),
                x.memberSignature(node));
    }

    /** The argument of a collection call whose type is unrelated to the collection's element type. */
    private static CompilerProblemFact unlikelyFact(JavaExtraction x, String message, ASTNode node) {
        Expression argument = node instanceof Expression ex ? ex : null;
        // Climbs to the nearest MethodInvocation ancestor with no stop at method or lambda
        // boundaries; call stays null when there is none, and then the call text and collection
        // are null too.
        ASTNode call = node.getParent();
        while (call != null && !(call instanceof MethodInvocation)) {
            call = call.getParent();
        }
        String collection = null;
        if (call instanceof MethodInvocation m) {
            // A qualified call takes the receiver's static type as the collection; an unqualified
            // call falls back to the declaring type of the resolved method.
            collection = m.getExpression() != null ? x.typeName(m.getExpression().resolveTypeBinding())
                    : x.declaringType(m.resolveMethodBinding());
        }
        return new CompilerProblemFact(CompilerProblemKind.UNLIKELY_ARGUMENT, message, subject(x, node),
                argument == null ? null : x.typeName(argument.resolveTypeBinding()),
                call == null ? null : x.text(call), collection, null, x.range(node), x.memberSignature(node));
    }

    /**
     * A leak: the resource variable JDT names (or the unassigned expression), the expression that produced it
     * and its producer, and an excuse when a close helper takes the variable in a finally block or
     * unconditionally in the block that declares it.
     */
    private static CompilerProblemFact resourceFact(JavaExtraction x, CompilerProblemKind kind, String message,
            String name, ASTNode node) {
        String subject = name;
        String subjectType = null;
        Expression origin = null;
        String excuse = null;
        // For an unassigned expression the subject is its text in angle brackets, and the
        // expression itself becomes the origin so the producer can still be derived.
        if (name.startsWith("<")) {
            if (node instanceof Expression e) {
                subject = "<" + x.text(e) + ">";
                subjectType = x.typeName(e.resolveTypeBinding());
                origin = e;
            }
        } else {
            // Looks in the enclosing method or lambda for a declaration of the reported name that
            // starts at or before the problem node; when none is found, type, origin and excuse
            // stay null.
            VariableDeclaration declaration = declaration(member(node), name, node.getStartPosition());
            if (declaration != null) {
                IVariableBinding v = declaration.resolveBinding();
                subjectType = v == null ? null : x.typeName(v.getType());
                origin = origin(declaration, v);
                excuse = excuse(x, declaration, v);
            }
        }
        return new CompilerProblemFact(kind, message, subject, subjectType, origin == null ? null : x.text(origin),
                producer(x, origin), excuse, x.range(node), x.memberSignature(node));
    }

    /**
     * A simple name bound to a variable gives its identifier, such as "in"; any other node gives
     * its text in angle brackets, such as "<new FileReader(f)>".
     */
    private static String subject(JavaExtraction x, ASTNode node) {
        return node instanceof SimpleName s && s.resolveBinding() instanceof IVariableBinding
                ? s.getIdentifier() : "<" + x.text(node) + ">";
    }

    /** The method or lambda body holding a node. */
    private static ASTNode member(ASTNode node) {
        ASTNode n = node;
        // Stops at the first MethodDeclaration or LambdaExpression; a node outside both climbs to
        // the tree's root, so the searches then cover the whole file.
        while (n.getParent() != null && !(n instanceof MethodDeclaration) && !(n instanceof LambdaExpression)) {
            n = n.getParent();
        }
        return n;
    }

    /** The last declaration of the named variable that starts at or before the given offset. */
    private static VariableDeclaration declaration(ASTNode scope, String name, int before) {
        List<VariableDeclaration> found = new ArrayList<>();
        // endVisit on both declaration forms covers local and field fragments as well as
        // parameters, catch variables and for-each variables.
        scope.accept(new ASTVisitor() {
            @Override
            public void endVisit(VariableDeclarationFragment d) {
                add(d);
            }

            @Override
            public void endVisit(SingleVariableDeclaration d) {
                add(d);
            }

            private void add(VariableDeclaration d) {
                if (d.getName().getIdentifier().equals(name) && d.getStartPosition() <= before) {
                    found.add(d);
                }
            }
        });
        // Visit order is not relied on: sorting by start offset and taking the last gives the
        // closest preceding declaration, so declarations at offsets 40 and 90 with the problem at
        // 120 yield the one at 90.
        found.sort((a, b) -> Integer.compare(a.getStartPosition(), b.getStartPosition()));
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The variable's initializer, or else the first non-null value assigned to it. */
    private static Expression origin(VariableDeclaration declaration, IVariableBinding v) {
        Expression init = JavaExtraction.unwrap(declaration.getInitializer());
        // A null literal initializer, as in a variable set to null before a try block, is skipped
        // so that a later real assignment can be found.
        if (init != null && !(init instanceof NullLiteral)) {
            return init;
        }
        if (v == null) {
            return null;
        }
        // The one-element array lets the anonymous visitor store its result. Only the first
        // matching assignment in traversal order is kept, and only assignments to a simple name
        // bound to this same variable count.
        Expression[] assigned = {null};
        member(declaration).accept(new ASTVisitor() {
            @Override
            public boolean visit(Assignment a) {
                Expression value = JavaExtraction.unwrap(a.getRightHandSide());
                if (assigned[0] == null && a.getLeftHandSide() instanceof SimpleName s
                        && v.isEqualTo(s.resolveBinding()) && !(value instanceof NullLiteral)) {
                    assigned[0] = value;
                }
                return true;
            }
        });
        return assigned[0];
    }

    /** "type#method" of the call that made a resource, "type#<init>" of a creation; null otherwise. */
    private static String producer(JavaExtraction x, Expression origin) {
        if (origin instanceof MethodInvocation m) {
            // The resolved method's declaring type is used first, and the receiver's static type
            // without a binding; an unqualified unresolved call gives null and so no producer.
            String type = m.resolveMethodBinding() != null ? x.declaringType(m.resolveMethodBinding())
                    : m.getExpression() == null ? null : x.typeName(m.getExpression().resolveTypeBinding());
            return type == null ? null : type + "#" + m.getName().getIdentifier();
        }
        if (origin instanceof ClassInstanceCreation c) {
            // A creation of type T is reported as "T#<init>".
            return x.typeName(c.getType()) + "#<init>";
        }
        return null;
    }

    /**
     * "closed by helper(args)" when a method whose name starts with "close" takes the variable as an argument,
     * in a finally block or as a statement of the block that declares the variable; null otherwise.
     */
    private static String excuse(JavaExtraction x, VariableDeclaration declaration, IVariableBinding v) {
        if (v == null) {
            return null;
        }
        // declaringBlock is the parent of the statement that declares the variable. For a
        // parameter or another declaration not held by a statement it is null, and then only a
        // close call inside a finally block can give an excuse.
        ASTNode declaringBlock = declaration.getParent() instanceof Statement s ? s.getParent() : null;
        String[] excuse = {null};
        member(declaration).accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation m) {
                // Once an excuse is found later calls are ignored. The prefix test is
                // case-insensitive, so closeQuietly and CLOSE both qualify.
                if (excuse[0] != null || !m.getName().getIdentifier().toLowerCase().startsWith("close")) {
                    return true;
                }
                boolean takesVariable = m.arguments().stream()
                        .anyMatch(a -> a instanceof SimpleName s && v.isEqualTo(s.resolveBinding()));
                boolean inFinally = false;
                // Walks every ancestor up to the root and sets inFinally when any ancestor is the
                // finally block of its try statement.
                for (ASTNode n = m; n.getParent() != null; n = n.getParent()) {
                    inFinally |= n.getParent() instanceof TryStatement t && t.getFinally() == n;
                }
                // The call's own statement must be a direct child of the declaring block, so a
                // close call nested in an if or a loop is not unconditional.
                boolean unconditional = m.getParent() instanceof Statement s && s.getParent() == declaringBlock
                        && declaringBlock instanceof Block;
                if (takesVariable && (inFinally || unconditional)) {
                    // The excuse quotes the text of the whole call, receiver and arguments
                    // included.
                    excuse[0] = "closed by " + x.text(m);
                }
                return true;
            }
        });
        return excuse[0];
    }
}
