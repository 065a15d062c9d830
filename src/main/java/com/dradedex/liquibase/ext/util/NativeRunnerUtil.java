package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.exception.InvalidNativeExecutorTimeoutException;

import java.io.File;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.exception.LiquibaseErrors;
import liquibase.exception.UnexpectedLiquibaseException;

/**
 * Helpers the psql, sqlplus and sqlcmd runners share.
 */
public final class NativeRunnerUtil {

    /**
     * A JDBC thin address of the form host:port:sid.
     */
    private static final Pattern HOST_PORT_SID = Pattern.compile("^([^:/()@]+):(\\d+):([^:/()]+)$");

    private NativeRunnerUtil() {
    }

    /**
     * The default executable for a tool: its path when it is found on the PATH, else its bare name
     * (the system then resolves it when the process starts).
     */
    public static String getExecutable(String name) {
        // On Windows ".exe" is appended. When os.name is missing, the system is not treated as
        // Windows.
        String fileName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")
                ? name + ".exe" : name;
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                // Empty PATH entries are skipped. Java's File would put the name under a system
                // default directory, not the current one.
                if (dir.isEmpty()) {
                    continue;
                }
                File candidate = new File(dir, fileName);
                // The first executable match in PATH order wins.
                if (candidate.isFile() && candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return fileName;
    }

    /**
     * A timeout is a number of seconds; -1 waits without limit. Zero and other negative values are
     * refused.
     */
    public static void validateTimeout(Integer timeout) {
        if (timeout == null) {
            return;
        }
        // For example, 30 and -1 pass, while 0 and -5 are refused. A null timeout means none was
        // set and is accepted.
        if (timeout == 0 || timeout < -1) {
            throw LiquibaseErrors.enrich(new InvalidNativeExecutorTimeoutException(), "LB-EXE-0005", timeout);
        }
    }

    /**
     * Reads a true/false value from a conf file, ignoring case and surrounding spaces.
     */
    public static Boolean getBooleanFromProperties(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            return null;
        }
        // " TRUE " gives true and "yes" is refused. A missing key gives null.
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        if (trimmed.equals("true") || trimmed.equals("false")) {
            return Boolean.valueOf(trimmed);
        }
        throw new UnexpectedLiquibaseException(
                "Illegal value '" + value + "' for '" + key + "'. Valid values are 'TRUE' or 'FALSE'");
    }

    /**
     * An LDAP address (it names ldap) is handed on as it is; a JDBC thin host:port:sid address
     * becomes the host:port/sid form the tools read.
     */
    public static String handleLdapUrl(String url) {
        // "ldap" may appear anywhere in the address, in any case. A null address is returned as
        // null.
        if (url == null || url.toLowerCase(Locale.ROOT).contains("ldap")) {
            return url;
        }
        // Matched after trimming; an address that does not match comes back untrimmed.
        Matcher matcher = HOST_PORT_SID.matcher(url.trim());
        if (matcher.matches()) {
            // For example, "db1:1521:XE" becomes "db1:1521/XE". A host holding '@', '(' or '/'
            // does not match, so that address is left as it is.
            return matcher.group(1) + ":" + matcher.group(2) + "/" + matcher.group(3);
        }
        return url;
    }
}
