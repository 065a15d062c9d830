package com.dradedex.liquibase.ext.reports.drift.parameters;

import liquibase.database.jvm.JdbcConnection;

import lombok.Getter;

/**
 * The two databases of a drift report. The URLs are shown without the credentials they may carry.
 */
@Getter
public class DriftReportDatabaseInfo {

    private final String targetUrl;
    private final String referenceUrl;
    private final String targetPlatformVersion;
    private final String referencePlatformVersion;

    public DriftReportDatabaseInfo(String targetUrl, String referenceUrl, String targetPlatformVersion,
                                   String referencePlatformVersion) {
        // Sanitized once here, so the getters return the URLs without the credentials sanitizeUrl
        // removes.
        this.targetUrl = JdbcConnection.sanitizeUrl(targetUrl);
        this.referenceUrl = JdbcConnection.sanitizeUrl(referenceUrl);
        this.targetPlatformVersion = targetPlatformVersion;
        this.referencePlatformVersion = referencePlatformVersion;
    }
}
