package com.dradedex.liquibase.ext.integration.spring;

import java.util.Locale;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The spring.liquibase.* properties: Spring Boot's own, plus the defaults file, the message locale
 * and the flow command settings (spring.liquibase.command.*).
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "spring.liquibase", ignoreUnknownFields = false)
public class LiquibaseProperties extends org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties {

    /**
     * Liquibase defaults file (liquibase.properties), on the classpath ("classpath:" prefix) or the
     * file system.
     */
    private String defaultsFile;

    private Locale locale;

    /**
     * Starts out non-null, so getCommand() works when no command.* property is given.
     */
    private CommandProperties command = new CommandProperties();

    /**
     * spring.liquibase.command.*: the flow file run in the place of the changelog update.
     */
    @Getter
    @Setter
    public static class CommandProperties {

        private String flowFile;

        /**
         * Boxed, with a default of true, so strict parsing stays on unless the property turns it
         * off.
         */
        private Boolean flowFileStrictParsing = true;

        private String flowShellInterpreter;

        /**
         * Temporary shell files are removed unless this is set to true.
         */
        private Boolean flowShellKeepTempFiles = false;

        /**
         * A blank or whitespace-only flowFile counts as not configured.
         */
        public boolean isFlowConfigured() {
            return StringUtils.isNotBlank(flowFile);
        }
    }
}
