/*
 * Reports return, throw, break and continue statements that leave a finally block. They are
 * filtered by the chosen statements and by two switches, one for throws beside addSuppressed and
 * conditional throws, one for statements in a catch of a nested try. Each finding spans the
 * finally block and points at the statement, with the lower-cased statement name and the inCatch
 * flag as evidence.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.FinallyJumpFact;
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
import java.util.Locale;
import java.util.Map;

/**
 * return / throw / break / continue inside a finally block discard whatever threw or was returned
 * from the try block.
 */
public final class FinallyJumpDetector implements Detector {

	public static final String ID = "java.statement.finally-jump";

	/**
	 * Upper-case names used as both the allowed values and the default, so all four are reported
	 * unless narrowed; they must equal the statement strings of the facts exactly.
	 */
	private static final List<String> STATEMENTS = List.of("RETURN", "THROW", "BREAK", "CONTINUE");

	private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
			"1.1.0",
			"return, throw, break or continue leaving a finally block: the exception from try or "
					+ "catch is lost.",
			List.of("java.ast.statements.v1"),
			List.of(
					ParameterSpec.enumList("statements", STATEMENTS, STATEMENTS,
							"Which statements leaving a finally block to report."),
					ParameterSpec.bool("reportConditionalThrows", false,
							"Also report throws under a condition and throws in finally blocks that "
									+ "call addSuppressed."),
					ParameterSpec.bool("reportCleanupFailures", false,
							"Also report statements in a catch block of a try statement inside the "
									+ "finally block: a failed clean-up thrown or returned there "
									+ "replaces the try block's exception only when both fail.")),
					List.of("statement", "inCatch"));

	@Override
	public DetectorDescriptor descriptor() {
		return DESCRIPTOR;
	}

	@Override
	public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
		final JavaFileFacts facts = input.facts();
		final List<String> statements = params.getEnumList("statements");
		final boolean conditionalThrows = params.getBoolean("reportConditionalThrows");
		final boolean cleanupFailures = params.getBoolean("reportCleanupFailures");
		final PatternSupport.Anchors anchors = new PatternSupport.Anchors();
		for (FinallyJumpFact f : facts.patterns().finallyJumps()) {
			if (cancel.shouldStop()) {
				return;
			}
			if (!statements.contains(f.statement())) {
				continue;
			}
			// Nested-catch statements need reportCleanupFailures. The throw filter that follows
			// reads as addsSuppressed || (conditional && !inCatch) because && binds tighter, so a
			// throw beside addSuppressed is dropped even in a catch, while a conditional throw in
			// a nested catch passes once cleanup failures are on.
			if (f.inCatch() && !cleanupFailures) {
				continue;
			}
			// throws beside addSuppressed, and conditional throws outside a catch block, are
			// reported only on request
			if (f.statement().equals("THROW") && !conditionalThrows
					&& (f.addsSuppressed() || f.conditional() && !f.inCatch())) {
				continue;
			}
			final Map<String, Object> ev = new LinkedHashMap<>();
			ev.put("statement", f.statement().toLowerCase(Locale.ROOT));
			ev.put("inCatch", f.inCatch());
			// The first range is the whole finally block and the second the statement; the key
			// adds the statement's start offset, so several jumps in one member stay apart.
			sink.finding(PatternSupport.finding(
					f.memberSignature(), f.memberSignature() + "/finally-jump@" + f.range().startOffset,
					f.finallyRange(), f.range(), List.of(), ev, PatternSupport.quality(facts),
					"FINALLY_JUMP", anchors.of(f.memberSignature() + "|" + f.statement())));
		}
	}
}
