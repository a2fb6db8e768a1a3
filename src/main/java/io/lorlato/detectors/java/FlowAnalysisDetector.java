/*
 * Turns problems found by JDT's flow analysis into findings, grouped into resource leaks, null
 * dereferences and unlikely collection arguments. analyze returns early without resolved types. It
 * then drops problems whose family is not selected, problems carrying an excuse, potential leaks
 * beyond what potentialLeaks allows, and null variables inside an x == null && x.m() chain when
 * those are left to the other rule. Evidence fields that do not apply to a kind hold "-", so every
 * finding has the same keys.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.CompilerProblemFact;
import io.lorlato.analysis.java.facts.CompilerProblemKind;
import io.lorlato.analysis.java.facts.ExpressionFact;
import io.lorlato.analysis.java.facts.ExpressionKind;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.CancelToken;
import io.lorlato.api.SourceRange;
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
 * Problems of JDT's flow analysis: resource leaks, variables that can only be {@code null} and
 * unlikely argument types of collection methods. Leaks on some paths only are reported as the
 * potentialLeaks parameter says.
 */
public final class FlowAnalysisDetector implements Detector {

	public static final String ID = "java.flow.compiler-analysis";

	private static final List<String> PROBLEMS = List.of("RESOURCE_LEAK", "NULL_DEREFERENCE",
			"UNLIKELY_ARGUMENT");

	private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
			"Problems of JDT's flow analysis: resource leaks, variables that can only be null, "
					+ "unlikely argument types of collection methods.",
			List.of("java.ast.statements.v1", "java.types.resolved.v1"),
			List.of(
					ParameterSpec.enumList("problems", PROBLEMS, PROBLEMS,
							"Which families of JDT's problems to report."),
					ParameterSpec.enumOf("potentialLeaks", "JDBC", List.of("NONE", "JDBC", "ALL"),
							"Which \"may not be closed\" leaks to report: none, those the JDBC API made "
									+ "(connections, statements, result sets), or all."),
					ParameterSpec.bool("leaveNullChecksToOtherRule", true,
							"Leave dereferences in x == null && x.m() chains to "
									+ "java.condition.null-check-dereference.")),
			List.of("variable", "type", "problem", "message", "origin", "call", "argument",
					"argumentType", "collectionType"));

	@Override
	public DetectorDescriptor descriptor() {
		return DESCRIPTOR;
	}

	static String family(CompilerProblemKind kind) {
		// A switch expression over the enum without a default, so a new CompilerProblemKind fails
		// to compile until it is given a family.
		return switch (kind) {
			case RESOURCE_NEVER_CLOSED, RESOURCE_NOT_CLOSED_AT_EXIT,
					RESOURCE_MAY_NOT_BE_CLOSED, RESOURCE_MAY_NOT_BE_CLOSED_AT_EXIT -> "RESOURCE_LEAK";
			case NULL_VARIABLE, NULL_UNBOXING -> "NULL_DEREFERENCE";
			case UNLIKELY_ARGUMENT -> "UNLIKELY_ARGUMENT";
		};
	}

	/** Leaks on some paths only. */
	private static boolean potential(CompilerProblemKind kind) {
		return kind == CompilerProblemKind.RESOURCE_MAY_NOT_BE_CLOSED
				|| kind == CompilerProblemKind.RESOURCE_MAY_NOT_BE_CLOSED_AT_EXIT;
	}

	/** Whether the producer ({@code type#method}) is a JDBC factory method. */
	static boolean jdbcFactory(String producer) {
		// A null producer or one without '#' gives false. "java.sql.Connection#prepareStatement"
		// and "javax.sql.DataSource#getConnection" give true, while
		// "java.sql.ResultSet#getStatement" gives false, and so does
		// "javax.sql.DataSource#getLogWriter", since javax.sql does not start with "java.sql.".
		final int hash = producer == null ? -1 : producer.indexOf('#');
		if (hash < 0) {
			return false;
		}
		final String type = producer.substring(0, hash);
		final String method = producer.substring(hash + 1);
		// getConnection counts on DriverManager and DataSource only; any other java.sql method
		// counts except getStatement
		return method.equals("getConnection")
				? type.equals("java.sql.DriverManager") || type.equals("javax.sql.DataSource")
				: type.startsWith("java.sql.") && !method.equals("getStatement");
	}

	@Override
	public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
		final JavaFileFacts facts = input.facts();
		if (!PatternSupport.typesAvailable(facts, sink)) {
			return;
		}
		final List<String> families = params.getEnumList("problems");
		final String potentialLeaks = params.getEnum("potentialLeaks");
		final boolean otherRule = params.getBoolean("leaveNullChecksToOtherRule");
		final PatternSupport.Anchors anchors = new PatternSupport.Anchors();
		for (CompilerProblemFact p : facts.patterns().compilerProblems()) {
			if (cancel.shouldStop()) {
				return;
			}
			final String family = family(p.kind());
			if (!families.contains(family)) {
				continue;
			}
			// problems that come with an excuse are not reported
			if (p.excuse() != null) {
				continue;
			}
			// Only the two may-not-be-closed kinds enter here, so definite leaks pass whatever
			// potentialLeaks says. Under JDBC a potential leak survives only when its producer is
			// a JDBC factory and the leaked type is also in java.sql.
			if (potential(p.kind()) && !potentialLeaks.equals("ALL")) {
				if (potentialLeaks.equals("NONE")) continue;
				// JDBC: only resources of a java.sql type made by a JDBC factory method
				if (!(jdbcFactory(p.originType())
						&& p.subjectType() != null && p.subjectType().startsWith("java.sql."))) {
					continue;
				}
			}
			// x == null && x.m() can be left to the null-check-dereference rule
			if (p.kind() == CompilerProblemKind.NULL_VARIABLE && otherRule
					&& insideNullCheckChain(facts, p.range())) {
				continue;
			}
			final boolean unlikely = p.kind() == CompilerProblemKind.UNLIKELY_ARGUMENT;
			final Map<String, Object> ev = new LinkedHashMap<>();
			// For unlikely arguments the variable field is "-"; otherwise a subject starting with
			// "<" is replaced by the origin when one is known.
			ev.put("variable", unlikely
					? "-"
					: p.subject().startsWith("<") && p.origin() != null ? p.origin() : p.subject());
			ev.put("type", p.subjectType() == null ? "?" : PatternSupport.simple(p.subjectType()));
			ev.put("problem", p.kind().name());
			ev.put("message", p.message());
			ev.put("origin", p.origin() != null && !unlikely ? p.origin() : "-");
			// For UNLIKELY_ARGUMENT the origin moves into call, the subject into argument and the
			// origin type into collectionType, while origin holds "-".
			ev.put("call", unlikely && p.origin() != null ? p.origin() : "-");
			ev.put("argument", unlikely ? p.subject() : "-");
			ev.put("argumentType", unlikely && p.subjectType() != null ? PatternSupport.simple(p.subjectType()) : "-");
			ev.put("collectionType", unlikely && p.originType() != null ? p.originType() : "-");
			// The key ends in offset and kind, so two problems at one position but of different
			// kinds get distinct keys; the family name is passed where the other detectors pass a
			// fixed code.
			sink.finding(PatternSupport.finding(
					p.memberSignature(), p.memberSignature() + "/flow@" + p.range().startOffset + "/" + p.kind(),
					p.range(), p.range(), List.of(), ev, PatternSupport.quality(facts),
					family, anchors.of(p.memberSignature() + "|" + p.kind() + "|" + p.subject())));
		}
	}

	/** The problem sits on a dereference inside an {@code x == null && x.m()} chain. */
	private static boolean insideNullCheckChain(JavaFileFacts facts, SourceRange r) {
		// Scans every expression fact for each problem checked; the problem must lie within the
		// chain's right operand, bounds inclusive, e.g. a problem at 40..45 inside a right side
		// spanning 38..50.
		for (ExpressionFact e : facts.patterns().expressions()) {
			if (e.kind() == ExpressionKind.NULL_CHECK_DEREFERENCE
					&& e.right().range().startOffset <= r.startOffset
					&& e.right().range().endOffset >= r.endOffset) {
				return true;
			}
		}
		return false;
	}
}
