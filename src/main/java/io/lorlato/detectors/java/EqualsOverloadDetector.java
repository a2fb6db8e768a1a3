/*
 * Reports equals methods whose parameter is not Object, one finding per overload fact, with the
 * declaring class and the parameter type as evidence. An overload whose fact has the equalsObject
 * flag is left out unless reportWithEqualsObject is set.
 */
package io.lorlato.detectors.java;

import io.lorlato.analysis.java.facts.EqualsOverloadFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;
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

/** {@code equals(T)} that collections and {@code Objects.equals(a, b)} never call: an overload instead of an override. */
public final class EqualsOverloadDetector implements Detector {

	public static final String ID = "java.type.equals-overload";

	private static final DetectorDescriptor DESCRIPTOR = PatternSupport.descriptor(ID,
			"equals(T) with a parameter other than Object: an overload that collections and "
					+ "Objects.equals never call.",
			List.of("java.ast.declarations.v1"),
			List.of(ParameterSpec.bool("reportWithEqualsObject", false,
					"Also report the overload when the class declares equals(Object) too.")),
			List.of("className", "parameterType"));

	@Override
	public DetectorDescriptor descriptor() {
		return DESCRIPTOR;
	}

	@Override
	public void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel) {
		final JavaFileFacts facts = input.facts();
		final boolean withEqualsObject = params.getBoolean("reportWithEqualsObject");
		for (EqualsOverloadFact e : facts.patterns().equalsOverloads()) {
			if (cancel.shouldStop()) {
				return;
			}
			if (e.equalsObject() && withEqualsObject == false) {
				continue;
			}
			final Map<String, Object> ev = new LinkedHashMap<>();
			ev.put("className", PatternSupport.simple(e.declaringType()));
			ev.put("parameterType", PatternSupport.simple(e.parameterType()));
			// Quality is set here rather than through PatternSupport.quality: SYNTAX_ONLY is kept
			// and every other level becomes RESOLVED. The member signature alone serves as the
			// anchor, without an Anchors instance.
			sink.finding(PatternSupport.finding(
					e.memberSignature(), e.memberSignature() + "/equals-overload", e.range(), e.range(),
					List.of(), ev, facts.quality() == AnalysisQuality.SYNTAX_ONLY
							? AnalysisQuality.SYNTAX_ONLY
							: AnalysisQuality.RESOLVED,
					"EQUALS_OVERLOAD", e.memberSignature()));
		}
	}
}
