package io.lorlato.rules.spi;

import io.lorlato.analysis.java.facts.JavaFileFacts;

import java.util.List;
import java.util.Optional;

/** What a detector gets for one file: its facts, the old version's facts, and extras such as mapper facts. */
public final class DetectorInput {

    private final JavaFileFacts facts;
    private final JavaFileFacts baseFacts;
    private final List<Object> extras;

    public DetectorInput(JavaFileFacts facts, JavaFileFacts baseFacts, List<Object> extras) {
        this.facts = facts;
        this.baseFacts = baseFacts;
        this.extras = extras;
    }

    public JavaFileFacts facts() {
        return facts;
    }

    public Optional<JavaFileFacts> baseFacts() {
        return Optional.ofNullable(baseFacts);
    }

    public <T> Optional<T> extra(Class<T> type) {
        return extras.stream().filter(type::isInstance).map(type::cast).findFirst();
    }
}
