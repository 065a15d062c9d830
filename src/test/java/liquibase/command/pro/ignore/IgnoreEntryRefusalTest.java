package liquibase.command.pro.ignore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import liquibase.exception.CommandValidationException;
import org.junit.jupiter.api.Test;

class IgnoreEntryRefusalTest {

    @Test
    void refusedIgnoreValueShowsItsErrorCodeWithItsWordedMessage() {
        CommandValidationException refused = assertThrows(CommandValidationException.class,
                () -> IgnoreEntry.parseAll("db/changelog.xml::1"));
        assertEquals("[LB-CMD-0057] 'db/changelog.xml::1' in --ignore is not a changeset identifier.",
                refused.getMessage());
    }
}
