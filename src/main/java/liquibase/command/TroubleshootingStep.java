package liquibase.command;

/**
 * Marks a command step that collects troubleshooting data. liquibase-core 4.33 never asks for it:
 * such a step joins the pipelines through its {@code getOrder}.
 */
public interface TroubleshootingStep {
}
