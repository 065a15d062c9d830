package liquibase.datatype;

/**
 * Splits a data type description such as {@code VARCHAR(255)} into its parts.
 */
public interface DataTypeDescriptionParser {

    int getPriority();

    /**
     * Takes the whole description, name and parameters together, such as VARCHAR(255).
     */
    ParsedDataType parse(String dataTypeDefinition);
}
