/*
 * Loads the private key for Snowflake key-pair authentication from a PEM file named in
 * configuration, decrypting it with a configured passphrase when the file holds an encrypted
 * PKCS#8 key. Missing settings, a missing file, and read or decrypt failures all surface as
 * DatabaseException. Messages are built with authKey, so they name either the reference
 * connection's settings or the main connection's, depending on a flag in the current Liquibase
 * Scope.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.config.LiquibaseSnowflakeConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Security;

import liquibase.Scope;
import liquibase.exception.DatabaseException;

import net.snowflake.client.jdbc.internal.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import net.snowflake.client.jdbc.internal.org.bouncycastle.jce.provider.BouncyCastleProvider;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.PEMParser;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import net.snowflake.client.jdbc.internal.org.bouncycastle.operator.InputDecryptorProvider;
import net.snowflake.client.jdbc.internal.org.bouncycastle.operator.OperatorCreationException;
import net.snowflake.client.jdbc.internal.org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import net.snowflake.client.jdbc.internal.org.bouncycastle.pkcs.PKCSException;

public class SnowflakeProJdbcConnectionUtil {

    /**
     * Holds only static helpers; the private constructor keeps the class from being instantiated.
     */
    private SnowflakeProJdbcConnectionUtil() {
    }

    public static PrivateKey getPrivateKey() throws DatabaseException {
        String privateKeyFilePath = LiquibaseSnowflakeConfiguration.PRIVATE_KEY_FILE_PATH.getCurrentValue();
        throwIfNotPresent(privateKeyFilePath, "For the PKI authentication type the '"+authKey("private-key-path")+"' configuration is required. " +
                "Please specify the path to a valid Private Key file.");

        File privateKey = Paths.get(privateKeyFilePath).toFile();

        // throwIfNotPresent with null always throws, so this acts as an unconditional throw that
        // puts the path in the message.
        if(!privateKey.exists()) {
            throwIfNotPresent(null, String.format("No files found with specified path '%s'. ", privateKeyFilePath) +
                    "Please verify '"+authKey("private-key-path")+"' configuration.");
        }

        PrivateKeyInfo privateKeyInfo = null;
        // Registers the Bouncy Castle provider that the converter later selects by the name BC;
        // adding it again when a provider of that name is already installed has no effect.
        Security.addProvider(new BouncyCastleProvider());
        try (PEMParser pemParser = new PEMParser(new FileReader(privateKey))) {
            Object pemObject = pemParser.readObject();
            // An encrypted PKCS#8 block needs the passphrase setting; an unencrypted
            // PrivateKeyInfo block is used as read.
            if (pemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
                PKCS8EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) pemObject;
                String passphrase = LiquibaseSnowflakeConfiguration.PRIVATE_KEY_FILE_PASSPHRASE.getCurrentValue();
                throwIfNotPresent(passphrase, "Used Private key is encrypted with a passphrase. " +
                        "Please provide one in the '"+authKey("private-key-passphrase")+"' configuration");
                InputDecryptorProvider pkcs8Prov = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(passphrase.toCharArray());
                throwIfNotPresent(pkcs8Prov, "Wrong passphrase. " +
                        "Please provide correct passphrase in the '"+authKey("private-key-passphrase")+"' configuration");
                privateKeyInfo = encryptedPrivateKeyInfo.decryptPrivateKeyInfo(pkcs8Prov);
            }
            else if(pemObject instanceof PrivateKeyInfo){
                privateKeyInfo = (PrivateKeyInfo) pemObject;
            }
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter()
                    .setProvider("BC");
            return converter.getPrivateKey(privateKeyInfo);
        } catch (IOException | OperatorCreationException | PKCSException e) {
            throw new DatabaseException("Unable to process private key with current configuration. Please check '"+authKey("private-key-path")+"', '"+authKey("private-key-passphrase")+"' and Private Key validity", e);
        }
    }

    /**
     * Throws with the given message only for null; any non-null value passes, an empty string
     * included.
     */
    public static void throwIfNotPresent(Object config, String errorMessage) throws DatabaseException {
        if(config == null){
            throw new DatabaseException(errorMessage);
        }
    }

    public static String authKey(String suffix) {
        // The flag defaults to false when unset, and Boolean.TRUE.equals treats anything other
        // than a true Boolean as false. When it is set, suffix private-key-path gives
        // snowflake-reference-auth-private-key-path; otherwise it gives
        // snowflake-auth-private-key-path.
        boolean isReference = Boolean.TRUE.equals(Scope.getCurrentScope().get("liquibase.connection.isReference", Boolean.FALSE));
        return isReference ? "snowflake-reference-auth-" + suffix : "snowflake-auth-" + suffix;
    }
}
