package liquibase.structure;

/**
 * A database object that names its own group in the drift report and says whether its SQL belongs in the report's
 * unified diff.
 */
public interface ReportableContainer {

    String getReportTypeName();

    /**
     * When false, this object's SQL is left out of the unified diff.
     */
    boolean isIncludedInUnifiedDiffReport();
}
