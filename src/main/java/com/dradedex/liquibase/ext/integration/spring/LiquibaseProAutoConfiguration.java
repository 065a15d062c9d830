/*
 * Builds a primary SpringLiquibasePro bean from the spring.liquibase configuration properties. It
 * is ordered before the Spring Boot Liquibase auto-configuration, named under both listed class
 * names. It applies only when SpringLiquibase is on the classpath and OnSecureConditions matches.
 * The spring.liquibase.enabled property must also be true or absent. The bean method copies each
 * property onto the bean, wires in a DataSource if one exists, and passes the command properties
 * through.
 */
package com.dradedex.liquibase.ext.integration.spring;

import javax.sql.DataSource;

import liquibase.UpdateSummaryEnum;
import liquibase.UpdateSummaryOutputEnum;
import liquibase.integration.spring.SpringLiquibase;
import liquibase.ui.UIServiceEnum;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@AutoConfiguration(value = "liquibaseProAutoConfiguration",
        beforeName = {
                "org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration",
                "org.springframework.boot.liquibase.autoconfigure.LiquibaseAutoConfiguration"
        })
@ConditionalOnClass(SpringLiquibase.class)
@Conditional(OnSecureConditions.class)
@ConditionalOnProperty(prefix = "spring.liquibase", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(LiquibaseProperties.class)
public class LiquibaseProAutoConfiguration {

    // @Primary makes this bean the preferred candidate when more than one bean of a matching type
    // is present.
    @Bean
    @Primary
    public SpringLiquibasePro springLiquibasePro(ObjectProvider<DataSource> dataSourceProvider,
            LiquibaseProperties properties) {

        SpringLiquibasePro liquibase = new SpringLiquibasePro();


        liquibase.setChangeLog(properties.getChangeLog());
        liquibase.setClearCheckSums(properties.isClearChecksums());
        // Contexts are set only when the list is non-empty, joined with commas: [dev, test]
        // becomes "dev,test".
        if (!CollectionUtils.isEmpty(properties.getContexts())) {
            liquibase.setContexts(StringUtils.collectionToCommaDelimitedString(properties.getContexts()));
        }
        liquibase.setDefaultSchema(properties.getDefaultSchema());
        liquibase.setLiquibaseSchema(properties.getLiquibaseSchema());
        liquibase.setLiquibaseTablespace(properties.getLiquibaseTablespace());
        liquibase.setDatabaseChangeLogTable(properties.getDatabaseChangeLogTable());
        liquibase.setDatabaseChangeLogLockTable(properties.getDatabaseChangeLogLockTable());
        liquibase.setDropFirst(properties.isDropFirst());
        // shouldRun follows the same enabled property that the class-level condition reads.
        liquibase.setShouldRun(properties.isEnabled());
        if (!CollectionUtils.isEmpty(properties.getLabelFilter())) {
            liquibase.setLabelFilter(StringUtils.collectionToCommaDelimitedString(properties.getLabelFilter()));
        }
        liquibase.setChangeLogParameters(properties.getParameters());
        liquibase.setRollbackFile(properties.getRollbackFile());
        liquibase.setTestRollbackOnUpdate(properties.isTestRollbackOnUpdate());
        liquibase.setTag(properties.getTag());

        // The properties' own enum is mapped to the Liquibase enum by constant name; valueOf
        // throws IllegalArgumentException if a name has no match.
        if (properties.getShowSummary() != null) {
            liquibase.setShowSummary(
                    UpdateSummaryEnum.valueOf(properties.getShowSummary().name()));
        }
        if (properties.getShowSummaryOutput() != null) {
            liquibase.setShowSummaryOutput(
                    UpdateSummaryOutputEnum.valueOf(properties.getShowSummaryOutput().name()));
        }
        if (properties.getUiService() != null) {
            liquibase.setUiService(
                    UIServiceEnum.valueOf(properties.getUiService().name()));
        }
        // These optional settings are applied only when present, so an unset property leaves the
        // bean's existing value in place.
        if (properties.getAnalyticsEnabled() != null) {
            liquibase.setAnalyticsEnabled(properties.getAnalyticsEnabled());
        }
        if (properties.getLicenseKey() != null) {
          liquibase.setLicenseKey(properties.getLicenseKey());
        }
        if (properties.getLocale() != null) {
            liquibase.setLocale(properties.getLocale());
        }

        // Connection settings are copied even when null, unlike the guarded optional settings
        // above.
        liquibase.setUrl(properties.getUrl());
        liquibase.setUser(properties.getUser());
        liquibase.setPassword(properties.getPassword());
        liquibase.setDriverClassName(properties.getDriverClassName());
        liquibase.setDefaultsFile(properties.getDefaultsFile());

        // Set the DataSource if one is available
        liquibase.setDataSource(dataSourceProvider.getIfAvailable());

        // Set commandProperties from LiquibaseProperties
        liquibase.setCommandProperties(properties.getCommand());
        return liquibase;
    }

}
