package androidx.startup;

/**
 * Thrown when an Initializer can't be found or created.
 */
public final class StartupException extends RuntimeException {

    /**
     * Keeps the original failure, e.g. ClassNotFoundException, as the cause.
     */
    public StartupException(Throwable throwable) {
        super(throwable);
    }
}
