package liquibase.command;

import java.io.OutputStream;

import liquibase.plugin.Plugin;

/**
 * Service that supplies the default {@link OutputStream} used when a {@link CommandScope} is built without
 * an explicit output stream.
 */
public interface CommandOutputService extends Plugin {

    /**
     * Highest priority wins when several services are registered.
     */
    int getPriority();

    /**
     * Returns the default output stream to use when {@link CommandScope#setOutput(OutputStream)}
     * was not called.
     */
    OutputStream getDefaultOutputStream();
}
