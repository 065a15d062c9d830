package liquibase.logging.core;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;

import liquibase.logging.ExceptionMessageSanitizerChain;

/**
 * Extends logback's standard {@link ThrowableProxyConverter} to pass rendered
 * stack-trace text through the shared {@link ExceptionMessageSanitizerChain}.
 *
 * <p>The chain is built once in {@code start()}.
 */
public class SanitizingThrowableConverter extends ThrowableProxyConverter {

    private ExceptionMessageSanitizerChain chain;

    @Override
    public void start() {
        // The chain is built and warmed before super.start(), so it is ready before the converter
        // is marked started.
        chain = ExceptionMessageSanitizerChain.forCurrentScope();
        chain.mask("");
        super.start();
    }

    @Override
    protected String throwableProxyToString(IThrowableProxy tp) {
        String trace = super.throwableProxyToString(tp);
        // If start() was never called, the chain is null and the static sanitizer is used.
        return chain == null ? ExceptionMessageSanitizerChain.sanitize(trace) : chain.mask(trace);
    }
}
