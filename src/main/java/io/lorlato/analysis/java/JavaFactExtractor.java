/*
 * Parses one Java source with JDT into a CompilationUnit with bindings, grades how far resolution
 * got, and runs the collectors over a shared JavaExtraction whose facts object is returned. The
 * parser sees only the running VM's system libraries, with no classpath or source path. Binding
 * and statement recovery still give a usable tree for a file with missing types or broken
 * statements. quality grades from the same problem list FlowProblemCollector later reads. members
 * fills the member list first, and then the collectors run in the fixed order listed in extract,
 * all given the same JavaExtraction.
 */
package io.lorlato.analysis.java;

import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.analysis.java.facts.MemberFact;
import io.lorlato.api.AnalysisQuality;
import io.lorlato.api.SourceText;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import java.util.Map;
import java.util.Set;

/**
 * Computes the facts of one Java file with Eclipse JDT: the file is parsed with bindings resolved against the
 * running JDK (and recovered where a type is missing), then each fact family's collector fills its lists.
 */
public final class JavaFactExtractor {

    /** Problems that say a type or import is missing from the classpath. */
    private static final Set<Integer> UNRESOLVED = Set.of(IProblem.UndefinedType, IProblem.ImportNotFound,
            IProblem.IsClassPathCorrect, IProblem.UndefinedName, IProblem.UnresolvedVariable,
            IProblem.MissingTypeInMethod, IProblem.MissingTypeInConstructor);

    private JavaFactExtractor() {
    }

    public static JavaFileFacts extract(String path, String text) {
        // The newest language level JDT knows is used for the tree, while options fixes compliance
        // at Java 17.
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        parser.setCompilerOptions(options());
        parser.setResolveBindings(true);
        parser.setBindingsRecovery(true);
        parser.setStatementsRecovery(true);
        // Empty classpath and source path, default encodings, and the running VM's boot classpath:
        // JDK types resolve, and project or library types come back as recovered bindings.
        parser.setEnvironment(new String[0], new String[0], null, true);
        String name = path.replace('\\', '/');
        // Resolving bindings needs a unit name, and only the file name is passed after backslashes
        // become slashes; "src\a\Foo.java" gives "Foo.java".
        parser.setUnitName(name.substring(name.lastIndexOf('/') + 1));
        parser.setSource(text.toCharArray());
        CompilationUnit unit = (CompilationUnit) parser.createAST(null);
        // The grade is computed once, from the freshly parsed unit, before any collector runs.
        JavaFileFacts facts = new JavaFileFacts(path, new SourceText(text, null), quality(unit));
        JavaExtraction x = new JavaExtraction(unit, text, facts);
        members(x);
        DeclarationCollector.collect(x);
        StatementCollector.collect(x);
        ExpressionCollector.collect(x);
        CallCollector.collect(x);
        LoopWorkCollector.collect(x);
        ContainerCollector.collect(x);
        FlowProblemCollector.collect(x);
        LifecycleCollector.collect(x);
        TaintCollector.collect(x);
        ApiMisuseCollector.collect(x);
        return facts;
    }

    /** Java 17, with the flow-analysis problems (leaks, null references, unlikely arguments) reported. */
    static Map<String, String> options() {
        Map<String, String> options = JavaCore.getOptions();
        // Sets compliance, source and target levels to 17 in this map.
        JavaCore.setComplianceOptions(JavaCore.VERSION_17, options);
        for (String option : new String[] {JavaCore.COMPILER_PB_UNCLOSED_CLOSEABLE,
                JavaCore.COMPILER_PB_POTENTIALLY_UNCLOSED_CLOSEABLE, JavaCore.COMPILER_PB_NULL_REFERENCE,
                JavaCore.COMPILER_PB_UNLIKELY_COLLECTION_METHOD_ARGUMENT_TYPE}) {
            // Raising these to WARNING makes JDT report the leak, null-reference and
            // unlikely-argument problems that FlowProblemCollector maps to facts.
            options.put(option, JavaCore.WARNING);
        }
        return options;
    }

    /** SYNTAX_ONLY with syntax errors, RECOVERED when a type could not be resolved, RESOLVED otherwise. */
    static AnalysisQuality quality(CompilationUnit unit) {
        AnalysisQuality quality = AnalysisQuality.RESOLVED;
        for (IProblem p : unit.getProblems()) {
            // A syntax error is an error whose ID carries the IProblem.Syntax category bit; it
            // returns at once and outranks RECOVERED. Warnings never change the grade.
            if (p.isError() && (p.getID() & IProblem.Syntax) != 0) {
                return AnalysisQuality.SYNTAX_ONLY;
            }
            if (p.isError() && UNRESOLVED.contains(p.getID())) {
                quality = AnalysisQuality.RECOVERED;
            }
        }
        return quality;
    }

    /** Each method's, constructor's and field's signature and range. */
    private static void members(JavaExtraction x) {
        // Constructors are MethodDeclarations too, and returning true visits nested, local and
        // anonymous types, so their members are recorded as well.
        x.unit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration m) {
                x.facts.members().add(new MemberFact(x.signature(m), x.range(m)));
                return true;
            }

            @Override
            public boolean visit(FieldDeclaration f) {
                // One fact per fragment, each with the range of the whole declaration; "int a, b;"
                // gives two facts sharing one range.
                for (Object o : f.fragments()) {
                    VariableDeclarationFragment v = (VariableDeclarationFragment) o;
                    x.facts.members().add(new MemberFact(x.memberSignature(v), x.range(f)));
                }
                return true;
            }
        });
    }
}
