package liquibase.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import liquibase.license.pro.keygen.KeygenShLicenseFile;
import liquibase.license.pro.keygen.exception.LicenseFileException;
import org.junit.jupiter.api.Test;

class LiquibaseErrorsTest {

    @Test
    void enrichedTreeExceptionCarriesCodeMessageAndSuggestion() throws Exception {
        byte[] encoded = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
        String rawKeyHex = HexFormat.of().formatHex(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
        LicenseFileException refused = assertThrows(LicenseFileException.class,
                () -> KeygenShLicenseFile.verify("not a licence", List.of(rawKeyHex), "the file setting"));
        assertEquals("LB-LIC-0006", refused.getErrorCode());
        assertEquals("The license file from the file setting is malformed: missing BEGIN/END LICENSE FILE markers.",
                refused.getMessage());
        assertEquals("Copy the license file again, whole and unchanged.", refused.getSuggestion());
    }

    @Test
    void unknownCodeFallsBackToCodeAndArguments() {
        assertEquals("[LB-XXX-0000] a, null", LiquibaseErrors.message("LB-XXX-0000", "a", null));
    }
}
