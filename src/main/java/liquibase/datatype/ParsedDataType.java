package liquibase.datatype;

/**
 * The parts of a data type description: whether it is a property placeholder, the type name, the
 * text after the name (e.g. "for bit data"), whether it is an identity type, the parameters in
 * parentheses and the name/value properties in braces.
 */
public record ParsedDataType(boolean placeholder, String name, String additionalInfo, boolean autoIncrement,
                             String[] params, String[][] properties) {
}
