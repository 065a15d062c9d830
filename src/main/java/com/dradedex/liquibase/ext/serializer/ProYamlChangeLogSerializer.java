/*
 * Builds YAML changelog maps the same way as the JSON variant: the base map goes through
 * MultiChangeRollbackRewriter, and priority 101 applies only with a valid license.
 */
package com.dradedex.liquibase.ext.serializer;

import liquibase.license.LicenseServiceUtils;
import liquibase.serializer.LiquibaseSerializable;
import liquibase.serializer.core.yaml.YamlChangeLogSerializer;

public class ProYamlChangeLogSerializer extends YamlChangeLogSerializer {
    private static final int PRIORITY_NONE = -1;

    @Override
    protected Object toMap(LiquibaseSerializable object) {
        // The YAML and JSON serializers share this rewriter, so both formats rewrite rollbacks
        // identically.
        return MultiChangeRollbackRewriter.rewrite(object, super.toMap(object), this::convertToMap);
    }

    @Override
    public int getPriority() {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NONE;
        }

        return 101;
    }
}
