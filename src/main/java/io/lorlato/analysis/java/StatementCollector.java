/*
 * Walks a parsed unit once and hands each statement kind to a helper that records a fact. The
 * checks cover for loops whose updaters change no tested variable and if/for/while statements with
 * a bare ';' body. They also cover empty catch blocks, jumps that leave a finally block, case
 * groups of classic switches and if-else-if chains with repeated branches. Double-checked locking
 * on a field and self-assignments are recorded as well. Every visit returns true, so nested
 * statements get their own checks. The helpers share nothing but the extraction they write to. An
 * if goes through up to three checks, and only the head of an else-if ladder starts a chain.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.CaseGroupFact;
import io.lorlato.analysis.java.facts.ConditionChainFact;
import io.lorlato.analysis.java.facts.DoubleCheckedLockingFact;
import io.lorlato.analysis.java.facts.EmptyBodyFact;
import io.lorlato.analysis.java.facts.EmptyCatchFact;
import io.lorlato.analysis.java.facts.FinallyJumpFact;
import io.lorlato.analysis.java.facts.IdenticalBranchesFact;
import io.lorlato.analysis.java.facts.LoopFact;
import io.lorlato.analysis.java.facts.Purity;
import io.lorlato.analysis.java.facts.RefKind;
import io.lorlato.analysis.java.facts.SelfAssignmentFact;
import io.lorlato.analysis.java.facts.SwitchFact;
import io.lorlato.analysis.java.facts.SymbolRead;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.LabeledStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.UnionType;
import org.eclipse.jdt.core.dom.WhileStatement;
import org.eclipse.jdt.core.dom.YieldStatement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Fills the facts of loops, empty bodies and catches, finally jumps, switches, if-chains, double-checked locking and self-assignments. */
final class StatementCollector {

    private StatementCollector() {
    }

    static void collect(JavaExtraction x) {
        x.unit.accept(new ASTVisitor() {
            @Override
            public boolean visit(ForStatement f) {
                // Only the classic for has both a condition and updaters to compare; an enhanced
                // for gets just the empty-body check.
                loop(x, f);
                emptyBody(x, f, "for", f.getBody());
                return true;
            }

            @Override
            public boolean visit(EnhancedForStatement f) {
                emptyBody(x, f, "for", f.getBody());
                return true;
            }

            @Override
            public boolean visit(WhileStatement w) {
                emptyBody(x, w, "while", w.getBody());
                return true;
            }

            @Override
            public boolean visit(IfStatement i) {
                // An if with an else is not checked for an empty body.
                if (i.getElseStatement() == null) {
                    emptyBody(x, i, "if", i.getThenStatement());
                }
                // An if that is the else part of another is skipped, because chain walks the
                // ladder from its head. Without this, if (a) ... else if (b) ... else if (c) ...
                // would also yield a chain starting at b.
                if (!(i.getParent() instanceof IfStatement p && p.getElseStatement() == i)) {
                    chain(x, i);
                }
                // Runs on every if. An inner if reports only when it heads its own pattern.
                doubleCheck(x, i);
                return true;
            }

            @Override
            public boolean visit(CatchClause c) {
                emptyCatch(x, c);
                return true;
            }

            @Override
            public boolean visit(ReturnStatement s) {
                finallyJump(x, s, "RETURN", null);
                return true;
            }

            @Override
            public boolean visit(ThrowStatement s) {
                finallyJump(x, s, "THROW", null);
                return true;
            }

            @Override
            public boolean visit(BreakStatement s) {
                // The label is passed so that a labeled break or continue is matched against a
                // LabeledStatement of that name.
                finallyJump(x, s, "BREAK", s.getLabel());
                return true;
            }

            @Override
            public boolean visit(ContinueStatement s) {
                finallyJump(x, s, "CONTINUE", s.getLabel());
                return true;
            }

            @Override
            public boolean visit(SwitchStatement s) {
                switchStatement(x, s);
                return true;
            }

            @Override
            public boolean visit(Assignment a) {
                selfAssignment(x, a);
                return true;
            }
        });
    }

    // --- loops ------------------------------------------------------------------------------

    /** A for loop whose updaters change variables, none of which its condition tests. */
    private static void loop(JavaExtraction x, ForStatement f) {
        // for (;;) or a loop with no updaters has nothing to compare.
        if (f.getExpression() == null || f.updaters().isEmpty()) {
            return;
        }
        Set<String> tested = new LinkedHashSet<>();
        f.getExpression().accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName n) {
                // a.length, list.size(): the object is not what the condition counts with
                boolean qualifier = n.getParent() instanceof QualifiedName
                        || n.getLocationInParent() == MethodInvocation.EXPRESSION_PROPERTY;
                // Both parts of a QualifiedName are skipped, so i < a.length tests only i. In
                // list.size(), the receiver is skipped and size resolves to a method.
                if (!qualifier && isVariable(n)) {
                    tested.add(n.getIdentifier());
                }
                return false;
            }

            @Override
            public boolean visit(FieldAccess a) {
                // this.n adds n, but this.list.size() is skipped because the field is only the
                // call's receiver.
                if (a.getExpression() instanceof ThisExpression
                        && a.getLocationInParent() != MethodInvocation.EXPRESSION_PROPERTY) {
                    tested.add(a.getName().getIdentifier());
                }
                return false;
            }
        });
        Set<String> updated = new LinkedHashSet<>();
        // Covers i++, j += 2 and ++k. Prefix operators other than ++ and -- are ignored. Visits go
        // on past an assignment, so i = j++ adds both i and j.
        for (Object u : f.updaters()) {
            ((Expression) u).accept(new ASTVisitor() {
                @Override
                public boolean visit(Assignment a) {
                    add(updated, target(a.getLeftHandSide()));
                    return true;
                }

                @Override
                public boolean visit(PostfixExpression p) {
                    add(updated, target(p.getOperand()));
                    return true;
                }

                @Override
                public boolean visit(PrefixExpression p) {
                    if (p.getOperator() == PrefixExpression.Operator.INCREMENT
                            || p.getOperator() == PrefixExpression.Operator.DECREMENT) {
                        add(updated, target(p.getOperand()));
                    }
                    return true;
                }
            });
        }
        // Names, not bindings, are compared. for (int i = 0; i < n; j++) gives tested {i, n} and
        // updated {j}, which is reported; for (...; i < n; i++, j++) shares i and is not reported.
        if (tested.isEmpty() || updated.isEmpty() || updated.stream().anyMatch(tested::contains)) {
            return;
        }
        Expression first = (Expression) f.updaters().get(0);
        Expression last = (Expression) f.updaters().get(f.updaters().size() - 1);
        // The third range runs from the first updater's start to the last updater's end.
        x.facts.patterns().loops().add(new LoopFact(List.copyOf(tested), List.copyOf(updated), x.range(f),
                x.range(f.getExpression()), x.facts.lines().range(first.getStartPosition(), end(last)),
                x.memberSignature(f)));
    }

    /** A simple name that reads a variable; one without binding counts unless it names a method or type. */
    private static boolean isVariable(SimpleName n) {
        IBinding b = n.resolveBinding();
        if (b != null) {
            // When a binding resolves, only the binding decides.
            return b instanceof IVariableBinding;
        }
        // Without a binding, a name counts unless it sits in a type or in a method-call name
        // position.
        return !(n.getParent() instanceof Type) && n.getLocationInParent() != MethodInvocation.NAME_PROPERTY;
    }

    /** The variable an assignment target names: x or this.x; null for anything else. */
    private static String target(Expression e) {
        if (e instanceof SimpleName n) {
            return n.getIdentifier();
        }
        return e instanceof FieldAccess a && a.getExpression() instanceof ThisExpression
                ? a.getName().getIdentifier() : null;
    }

    private static void add(Set<String> names, String name) {
        if (name != null) {
            names.add(name);
        }
    }

    private static int end(ASTNode n) {
        return n.getStartPosition() + n.getLength();
    }

    // --- empty bodies and catches -----------------------------------------------------------

    /**
     * An if, for or while whose body is a bare ';', with what follows it in its block: BLOCK, INDENTED (a
     * statement on a later line indented deeper than the header's line), STATEMENT, or NONE; a labeled one's
     * label is part of it, and in a switch a case label ends what follows.
     */
    private static void emptyBody(JavaExtraction x, Statement s, String statement, Statement body) {
        if (!(body instanceof EmptyStatement)) {
            return;
        }
        // Takes the source between the statement start and the ';', with whitespace collapsed, so
        // "if (x > 0)\n    ;" gives "if (x > 0)".
        String header = x.text.substring(s.getStartPosition(), body.getStartPosition()).strip()
                .replaceAll("\\s+", " ");
        Statement next = null;
        ASTNode at = s;
        // Climbs past labels, so outer: for (...); is found in its block as the LabeledStatement.
        while (at.getParent() instanceof LabeledStatement) {
            at = at.getParent();
        }
        // Outside a block or switch the list is empty, indexOf gives -1, and the result is NONE.
        List<?> list = at.getParent() instanceof Block b ? b.statements()
                : at.getParent() instanceof SwitchStatement w ? w.statements() : List.of();
        int k = list.indexOf(at);
        if (k >= 0 && k + 1 < list.size() && !(list.get(k + 1) instanceof SwitchCase)) {
            next = (Statement) list.get(k + 1);
        }
        // For while (x); with the header at indent 4 and x++ on its own line at indent 8, the
        // result is INDENTED. For if (a); b(); on one line, it is STATEMENT.
        String following = next == null ? "NONE" : next instanceof Block ? "BLOCK"
                : startsLine(x, next.getStartPosition())
                        && indent(x, next.getStartPosition()) > indent(x, s.getStartPosition()) ? "INDENTED"
                : "STATEMENT";
        x.facts.patterns().emptyBodies().add(new EmptyBodyFact(statement, header, x.range(body), following,
                next == null ? null : x.range(next), x.range(s), x.memberSignature(s)));
    }

    /** The indentation width (a tab counts 4) of the line holding offset. */
    private static int indent(JavaExtraction x, int offset) {
        int width = 0;
        // Without an earlier newline, lastIndexOf returns -1 and scanning starts at 0. For leading
        // "\t  " the width is 4 + 2 = 6.
        for (int k = x.text.lastIndexOf('\n', offset - 1) + 1; k < offset; k++) {
            char c = x.text.charAt(k);
            if (c != ' ' && c != '\t') {
                break;
            }
            width += c == '\t' ? 4 : 1;
        }
        return width;
    }

    /** Whether only blanks come before offset on its line. */
    private static boolean startsLine(JavaExtraction x, int offset) {
        return x.text.substring(x.text.lastIndexOf('\n', offset - 1) + 1, offset).isBlank();
    }

    /** A catch block with no statement and no comment. */
    private static void emptyCatch(JavaExtraction x, CatchClause c) {
        Block body = c.getBody();
        // Any comment lying wholly inside the block's range keeps the catch from being reported as
        // empty.
        if (!body.statements().isEmpty() || hasComment(x, body.getStartPosition(), end(body))) {
            return;
        }
        SingleVariableDeclaration e = c.getException();
        List<String> types = new ArrayList<>();
        if (e.getType() instanceof UnionType u) {
            for (Object t : u.types()) {
                types.add(x.text((ASTNode) t));
            }
        } else {
            types.add(x.text(e.getType()));
        }
        // A catch clause's parent is its try. The last flag records whether that try's body only
        // closes something, as in try { in.close(); } catch (IOException e) {}.
        TryStatement t = (TryStatement) c.getParent();
        x.facts.patterns().emptyCatches().add(new EmptyCatchFact(types, e.getName().getIdentifier(), x.range(body),
                closes(t.getBody()), x.range(c), x.memberSignature(c)));
    }

    /** Whether a statement only closes something: close...() calls, possibly under an if without else. */
    private static boolean closes(Statement s) {
        if (s instanceof Block b) {
            // An empty block does not count, and every statement must close.
            return !b.statements().isEmpty() && b.statements().stream().allMatch(o -> closes((Statement) o));
        }
        if (s instanceof IfStatement i) {
            return i.getElseStatement() == null && closes(i.getThenStatement());
        }
        // Any method name starting with "close" matches, closeQuietly included, whatever the
        // receiver.
        return s instanceof ExpressionStatement e && e.getExpression() instanceof MethodInvocation m
                && m.getName().getIdentifier().startsWith("close");
    }

    private static boolean hasComment(JavaExtraction x, int start, int end) {
        for (Object o : x.unit.getCommentList()) {
            Comment c = (Comment) o;
            // A comment must lie wholly within start..end to count.
            if (c.getStartPosition() >= start && end(c) <= end) {
                return true;
            }
        }
        return false;
    }

    // --- finally jumps ----------------------------------------------------------------------

    /**
     * A jump that leaves the innermost finally block around it: walking up, a break or continue whose target
     * comes first, or a throw caught by an enclosing try first, does not leave it.
     */
    private static void finallyJump(JavaExtraction x, Statement jump, String statement, SimpleName label) {
        boolean conditional = false;
        boolean inCatch = false;
        ASTNode prev = jump;
        for (ASTNode n = jump.getParent(); n != null; prev = n, n = n.getParent()) {
            // A jump cannot leave a finally beyond a method, lambda, initializer or type boundary,
            // so the walk stops there without a fact.
            if (n instanceof MethodDeclaration || n instanceof LambdaExpression || n instanceof Initializer
                    || n instanceof AbstractTypeDeclaration || n instanceof AnonymousClassDeclaration) {
                return;
            }
            // Reaching a try through its finally block means the jump sits in that finally.
            // Arriving from the try's body or a catch does not match, and the walk goes on upward.
            if (n instanceof TryStatement t && prev == t.getFinally()) {
                boolean[] suppressed = {false};
                t.getFinally().accept(new ASTVisitor() {
                    @Override
                    public boolean visit(MethodInvocation m) {
                        // Any addSuppressed call in the finally sets the flag, whatever its
                        // receiver.
                        suppressed[0] |= m.getName().getIdentifier().equals("addSuppressed");
                        return true;
                    }
                });
                x.facts.patterns().finallyJumps().add(new FinallyJumpFact(statement, inCatch, conditional,
                        suppressed[0], x.range(jump), x.range(t.getFinally()), x.memberSignature(jump)));
                return;
            }
            boolean loop = n instanceof ForStatement || n instanceof EnhancedForStatement
                    || n instanceof WhileStatement || n instanceof DoStatement;
            // An unlabeled break targets the nearest loop or switch, and continue the nearest
            // loop. A labeled jump matches only a label of the same name. A return never has a
            // target, so every return inside a finally is recorded.
            boolean target = label != null
                    ? n instanceof LabeledStatement l && l.getLabel().getIdentifier().equals(label.getIdentifier())
                    : statement.equals("BREAK") && (loop || n instanceof SwitchStatement)
                            || statement.equals("CONTINUE") && loop;
            // In finally { for (...) { break; } }, the loop is reached before the try, so there is
            // no fact. A throw in a try body whose catch takes it stays inside as well.
            if (target || n instanceof TryStatement t && prev == t.getBody() && jump instanceof ThrowStatement s
                    && caught(t, s)) {
                return;
            }
            // Updated only after the target check, so the node where the walk stops is never
            // counted. The flags note a catch, or a loop, if or switch, lying between the jump and
            // the finally.
            inCatch |= n instanceof CatchClause;
            conditional |= loop || n instanceof IfStatement || n instanceof SwitchStatement;
        }
    }

    /** Whether a catch clause of the try catches the thrown type (assumed when a type is unresolved). */
    private static boolean caught(TryStatement t, ThrowStatement s) {
        ITypeBinding thrown = s.getExpression().resolveTypeBinding();
        for (Object o : t.catchClauses()) {
            Type type = ((CatchClause) o).getException().getType();
            List<?> types = type instanceof UnionType u ? u.types() : List.of(type);
            for (Object c : types) {
                ITypeBinding b = ((Type) c).resolveBinding();
                // An unresolved thrown or caught type is treated as caught. Otherwise a subtype
                // matches, so throw new FileNotFoundException() is caught by catch (IOException
                // e).
                if (thrown == null || b == null || thrown.isSubTypeCompatible(b)) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- switches ---------------------------------------------------------------------------

    /** A classic switch statement as its groups of consecutive labels and the statements after them. */
    private static void switchStatement(JavaExtraction x, SwitchStatement s) {
        List<?> all = s.statements();
        List<CaseGroupFact> groups = new ArrayList<>();
        int k = 0;
        // For case 1: case 2: a(); break; default: b(); this yields two groups. The first is "case
        // 1, case 2" with [a(), break], and the second is "default" with [b()].
        while (k < all.size()) {
            List<SwitchCase> labels = new ArrayList<>();
            while (k < all.size() && all.get(k) instanceof SwitchCase c) {
                // A switch in arrow form yields no fact at all.
                if (c.isSwitchLabeledRule()) {
                    return;
                }
                labels.add(c);
                k++;
            }
            List<Statement> body = new ArrayList<>();
            while (k < all.size() && !(all.get(k) instanceof SwitchCase)) {
                body.add((Statement) all.get(k++));
            }
            // Statements before any label produce no fact.
            if (labels.isEmpty()) {
                return;
            }
            List<String> texts = new ArrayList<>();
            for (SwitchCase c : labels) {
                List<String> values = new ArrayList<>();
                for (Object e : c.expressions()) {
                    values.add(x.text((ASTNode) e));
                }
                // case 1, 2 becomes "case 1, 2", and default becomes "default".
                texts.add(c.isDefault() ? "default" : "case " + String.join(", ", values));
            }
            SwitchCase lastLabel = labels.get(labels.size() - 1);
            ASTNode last = body.isEmpty() ? lastLabel : body.get(body.size() - 1);
            // Looks for a comment between the group's end and the next label. The final group
            // always gets false.
            boolean comment = k < all.size()
                    && hasComment(x, end(last), ((ASTNode) all.get(k)).getStartPosition());
            Set<String> assigns = new LinkedHashSet<>();
            Set<String> writesFirst = new LinkedHashSet<>();
            writes(body, assigns, writesFirst);
            groups.add(new CaseGroupFact(String.join(", ", texts),
                    x.facts.lines().range(labels.get(0).getStartPosition(), end(lastLabel)), body.isEmpty(),
                    !body.isEmpty() && canComplete(body.get(body.size() - 1)), comment, List.copyOf(assigns),
                    List.copyOf(writesFirst)));
        }
        x.facts.patterns().switches().add(new SwitchFact(groups, x.range(s), x.memberSignature(s)));
    }

    /** Whether a statement can complete normally (loops and nested switches are assumed to). */
    private static boolean canComplete(Statement s) {
        if (s instanceof ReturnStatement || s instanceof ThrowStatement || s instanceof BreakStatement
                || s instanceof ContinueStatement || s instanceof YieldStatement) {
            return false;
        }
        if (s instanceof Block b) {
            // An empty block completes normally; otherwise only its last statement matters.
            return b.statements().isEmpty() || canComplete((Statement) b.statements().get(b.statements().size() - 1));
        }
        if (s instanceof IfStatement i) {
            // An if without an else can always complete.
            return i.getElseStatement() == null || canComplete(i.getThenStatement())
                    || canComplete(i.getElseStatement());
        }
        if (s instanceof SynchronizedStatement y) {
            return canComplete(y.getBody());
        }
        if (s instanceof TryStatement t) {
            // A finally that cannot complete overrides the body and the catches.
            if (t.getFinally() != null && !canComplete(t.getFinally())) {
                return false;
            }
            // The try completes if its body or any of its catches can.
            boolean any = canComplete(t.getBody());
            for (Object c : t.catchClauses()) {
                any |= canComplete(((CatchClause) c).getBody());
            }
            return any;
        }
        // Any other statement counts as completing, even while (true) or a labeled statement.
        return true;
    }

    /** The variables the statements assign, and those they assign before reading them, in evaluation order. */
    private static void writes(List<Statement> body, Set<String> assigns, Set<String> writesFirst) {
        // Holds reads in order across all of the group's statements, so a read in an earlier
        // statement stops a later write from counting as write-first.
        Set<String> read = new HashSet<>();
        ASTVisitor visitor = new ASTVisitor() {
            @Override
            public boolean visit(Assignment a) {
                // The right side is visited before the target is recorded. So in x = x + 1, x is
                // read first and is assigned but not write-first.
                a.getRightHandSide().accept(this);
                String name = target(a.getLeftHandSide());
                if (name == null) {
                    // A target like a[i] or obj.f is scanned for reads but is not recorded as
                    // assigned.
                    a.getLeftHandSide().accept(this);
                    return false;
                }
                if (a.getOperator() != Assignment.Operator.ASSIGN) {
                    // A compound operator such as x += 1 reads x before writing it.
                    read.add(name);
                }
                assigns.add(name);
                if (!read.contains(name)) {
                    writesFirst.add(name);
                }
                return false;
            }

            @Override
            public boolean visit(SimpleName n) {
                if (isVariable(n)) {
                    read.add(n.getIdentifier());
                }
                return false;
            }

            @Override
            public boolean visit(LambdaExpression l) {
                // Reads and writes inside lambdas and anonymous classes are ignored.
                return false;
            }

            @Override
            public boolean visit(AnonymousClassDeclaration a) {
                return false;
            }
        };
        for (Statement s : body) {
            s.accept(visitor);
        }
    }

    // --- if chains --------------------------------------------------------------------------

    /** The condition chain and the repeated branches of an if that is not itself an else-if. */
    private static void chain(JavaExtraction x, IfStatement top) {
        List<Expression> conditions = new ArrayList<>();
        List<Statement> branches = new ArrayList<>();
        Statement s = top;
        // For if (a) A else if (b) B else C, conditions become [a, b] and branches become [A, B,
        // C].
        while (s instanceof IfStatement i) {
            conditions.add(i.getExpression());
            branches.add(i.getThenStatement());
            s = i.getElseStatement();
        }
        if (s != null) {
            branches.add(s);
        }
        String member = x.memberSignature(top);
        // A single if is not a chain; at least two conditions are needed.
        if (conditions.size() >= 2) {
            x.facts.patterns().conditionChains().add(new ConditionChainFact(
                    conditions.stream().map(x::operand).toList(), x.range(top), member));
        }
        List<String> normalized = new ArrayList<>();
        for (Statement b : branches) {
            StringBuilder sb = new StringBuilder();
            // Branches are compared by the AST's printed text, so { f(); } and an unbraced f();
            // normalise alike.
            statements(b).forEach(t -> sb.append(t).append('\n'));
            normalized.add(sb.toString());
        }
        // all needs a final else and a single distinct text across every branch.
        boolean all = s != null && normalized.stream().distinct().count() == 1;
        for (int j = 1; j < branches.size(); j++) {
            // Each repeat is paired with the first branch of the same text. For branches A, B, A,
            // A, the facts use 1-based pairs (1, 3) and (1, 4).
            int i = normalized.indexOf(normalized.get(j));
            if (i == j) {
                continue;
            }
            Statement branch = branches.get(j);
            // Counts every non-block statement in the branch, nested ones included.
            int[] count = {0};
            branch.accept(new ASTVisitor() {
                @Override
                public void preVisit(ASTNode n) {
                    if (n instanceof Statement && !(n instanceof Block)) {
                        count[0]++;
                    }
                }
            });
            // Only the branch's top-level statements are checked, and all of them must be jumps.
            boolean onlyJumps = !statements(branch).isEmpty() && statements(branch).stream().allMatch(t ->
                    t instanceof ReturnStatement || t instanceof ThrowStatement || t instanceof BreakStatement
                            || t instanceof ContinueStatement);
            x.facts.patterns().identicalBranches().add(new IdenticalBranchesFact(i + 1, j + 1, branches.size(),
                    count[0], all, onlyJumps, x.range(top), x.range(branches.get(i)), x.range(branch), member));
        }
    }

    /** A branch's statements: those of a block, or the statement itself. */
    private static List<Statement> statements(Statement s) {
        List<Statement> list = new ArrayList<>();
        if (s instanceof Block b) {
            b.statements().forEach(o -> list.add((Statement) o));
        } else {
            list.add(s);
        }
        return list;
    }

    // --- double-checked locking -------------------------------------------------------------

    /** if (f == null) { synchronized (...) { if (f == null) { f = ...; } } } on a field f. */
    private static void doubleCheck(JavaExtraction x, IfStatement outer) {
        Expression checked = nullChecked(outer.getExpression());
        if (checked == null) {
            return;
        }
        String field = target(checked);
        // nullChecked returns only a name or this.f here, so the cast cannot fail.
        IBinding binding = checked instanceof SimpleName n ? n.resolveBinding()
                : ((FieldAccess) checked).getName().resolveBinding();
        IVariableBinding v = binding instanceof IVariableBinding b ? b : null;
        // A binding that resolves to a local or parameter rules the pattern out. An unresolved one
        // still goes on, with v null.
        if (binding != null && (v == null || !v.isField())) {
            return;
        }
        // The synchronized statement must sit directly among the outer if's statements, and the
        // inner if directly in its body.
        for (Statement s : statements(outer.getThenStatement())) {
            if (!(s instanceof SynchronizedStatement sync)) {
                continue;
            }
            for (Statement t : statements(sync.getBody())) {
                Expression again = t instanceof IfStatement inner ? nullChecked(inner.getExpression()) : null;
                // The inner check is matched by name only.
                if (again == null || !field.equals(target(again))) {
                    continue;
                }
                Assignment[] assignment = {null};
                ((IfStatement) t).getThenStatement().accept(new ASTVisitor() {
                    @Override
                    public boolean visit(Assignment a) {
                        // Takes the first assignment to the field found anywhere in the inner if's
                        // then branch.
                        if (assignment[0] == null && field.equals(target(a.getLeftHandSide()))) {
                            assignment[0] = a;
                        }
                        return true;
                    }
                });
                if (assignment[0] != null) {
                    x.facts.patterns().doubleCheckedLocks().add(new DoubleCheckedLockingFact(field,
                            v == null ? null : x.typeName(v.getType()),
                            v != null && Modifier.isVolatile(v.getModifiers()), v != null && !v.isRecovered(),
                            x.range(outer), x.range(t), x.range(assignment[0]), x.memberSignature(outer)));
                    // At most one fact is recorded per outer if.
                    return;
                }
            }
        }
    }

    /** The f or this.f of a condition f == null (or null == f); null for any other condition. */
    private static Expression nullChecked(Expression e) {
        // Rejects !=, and chains such as a == null == b that have extended operands.
        if (!(e instanceof InfixExpression i) || i.getOperator() != InfixExpression.Operator.EQUALS
                || i.hasExtendedOperands()) {
            return null;
        }
        Expression other = i.getRightOperand() instanceof NullLiteral ? i.getLeftOperand()
                : i.getLeftOperand() instanceof NullLiteral ? i.getRightOperand() : null;
        // The non-null side must be a plain name or this.f.
        return other != null && target(other) != null ? other : null;
    }

    // --- self-assignments -------------------------------------------------------------------

    /** x = x, this.f = this.f, a[i] = a[i]: the same symbol, or the same side-effect-free text, on both sides. */
    private static void selfAssignment(JavaExtraction x, Assignment a) {
        // Compound forms such as x += x are never self-assignments.
        if (a.getOperator() != Assignment.Operator.ASSIGN) {
            return;
        }
        Expression left = a.getLeftHandSide();
        Expression right = a.getRightHandSide();
        SymbolRead target = x.read(left);
        SymbolRead value = x.read(right);
        // The left side must have an identity from x.read that equals the right side's.
        boolean sameSymbol = target != null && value != null && target.hasIdentity()
                && target.identity().equals(value.identity());
        // Equal text counts only when JavaExtraction.purity reports the left side PURE.
        boolean sameText = left.toString().equals(right.toString()) && JavaExtraction.purity(left) == Purity.PURE;
        if (!sameSymbol && !sameText) {
            return;
        }
        String shadowed = null;
        // For a local or parameter, looks for a field of the same name. For example, a
        // constructor's name = name; next to a field name yields "Type#name".
        if (target != null && (target.kind() == RefKind.LOCAL_VARIABLE || target.kind() == RefKind.PARAMETER)) {
            shadowed = shadowedField(x, a, target.name());
        }
        x.facts.patterns().selfAssignments().add(new SelfAssignmentFact(x.operand(left), x.operand(right), shadowed,
                x.range(a), x.memberSignature(a)));
    }

    /** "type#name" of the field named name of the enclosing type or its superclasses; null when there is none. */
    private static String shadowedField(JavaExtraction x, ASTNode node, String name) {
        ASTNode type = JavaExtraction.enclosingType(node);
        // enclosingType is assumed to give a type declaration or an anonymous class; the cast
        // depends on that.
        ITypeBinding t = type instanceof AbstractTypeDeclaration d ? d.resolveBinding()
                : ((AnonymousClassDeclaration) type).resolveBinding();
        // Follows the superclass chain through bindings, so fields of interfaces are not searched.
        // An unresolved type gives null and no field.
        for (; t != null; t = t.getSuperclass()) {
            for (IVariableBinding f : t.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return x.typeName(t) + "#" + name;
                }
            }
        }
        return null;
    }
}
