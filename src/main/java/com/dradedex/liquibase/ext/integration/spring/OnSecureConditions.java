/*
 * Matches when any one of the flow-file, defaults-file or license-key properties has a non-blank
 * value. The properties are checked in that order, and the outcome names the first one found. When
 * none is set, the no-match message lists all three.
 */
package com.dradedex.liquibase.ext.integration.spring;

import org.springframework.boot.autoconfigure.condition.ConditionMessage;
import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class OnSecureConditions extends SpringBootCondition {

    private static final String FLOW_FILE_PROPERTY = "spring.liquibase.command.flow-file";
    private static final String DEFAULTS_FILE_PROPERTY = "spring.liquibase.defaults-file";
    private static final String LICENSE_KEY_PROPERTY = "spring.liquibase.license-key";

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        ConditionMessage.Builder message = ConditionMessage.forCondition("Liquibase Secure Condition");

        String flowFile = context.getEnvironment().getProperty(FLOW_FILE_PROPERTY);
        String defaultsFile = context.getEnvironment().getProperty(DEFAULTS_FILE_PROPERTY);
        String licenseKey = context.getEnvironment().getProperty(LICENSE_KEY_PROPERTY);

        // Returns on the first configured property, so when several are set only the flow file is
        // reported.
        if (isConfigured(flowFile)) {
            return ConditionOutcome.match(message.found("property").items(FLOW_FILE_PROPERTY));
        }
        if (isConfigured(defaultsFile)) {
            return ConditionOutcome.match(message.found("property").items(DEFAULTS_FILE_PROPERTY));
        }
        if (isConfigured(licenseKey)) {
            return ConditionOutcome.match(message.found("property").items(LICENSE_KEY_PROPERTY));
        }
        return ConditionOutcome.noMatch(message.didNotFind("property")
                .items(FLOW_FILE_PROPERTY, DEFAULTS_FILE_PROPERTY, LICENSE_KEY_PROPERTY));
    }

    /**
     * Null, empty and whitespace-only values all count as unset: "  " trims to "" and gives false.
     */
    private boolean isConfigured(String value) {
        return value != null && !value.trim().isEmpty();
    }

}
