package liquibase.exception;

/**
 * Marks a {@link Throwable} as carrying a {@link FailureClassification}.
 *
 * <p>The two abstract classes that implement this interface each commit to one classification:</p>
 * <ul>
 *   <li>{@link LiquibaseBusinessException} — returns {@link FailureClassification#BUSINESS}</li>
 *   <li>{@link LiquibaseSystemException} — returns {@link FailureClassification#SYSTEM}</li>
 * </ul>
 */
public interface ClassifiedFailure {

    /**
     * Returns the failure classification for this throwable.
     *
     * @return the {@link FailureClassification} for this throwable
     */
    FailureClassification getFailureClassification();
}
