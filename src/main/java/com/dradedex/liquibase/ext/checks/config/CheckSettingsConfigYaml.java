/*
 * Dumps and loads checks-settings objects as YAML with SnakeYAML, with a raised code point limit,
 * a default tag inspector, and missing properties skipped. The nested representer writes each
 * SeverityEnum as its exit value and drops id, unrecognizedRules, resource and warningMessage from
 * CheckSettingsConfig.
 */
package com.dradedex.liquibase.ext.checks.config;

import com.dradedex.liquibase.ext.checks.config.model.CheckSettingsConfig;
import com.dradedex.liquibase.ext.rules.api.SeverityEnum;

import java.util.Arrays;
import java.util.Set;

import liquibase.util.SnakeYamlUtil;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class CheckSettingsConfigYaml extends Yaml {

    public CheckSettingsConfigYaml() {
        super(new Constructor(new LoaderOptions()), new CheckSettingsConfigRepresenter(), new DumperOptions(), new LoaderOptions());
        SnakeYamlUtil.setCodePointLimitSafely(this.loadingConfig, Integer.MAX_VALUE);
        SnakeYamlUtil.setDefaultTagInspector(this.loadingConfig);
        this.representer.getPropertyUtils().setSkipMissingProperties(true);
    }

    static class CheckSettingsConfigRepresenter extends Representer {

        public CheckSettingsConfigRepresenter() {
            super(new DumperOptions());
            representers.put(SeverityEnum.class, data -> representData(((SeverityEnum) data).getExitValue()));
        }

        @Override
        protected Set<Property> getProperties(Class<?> type) {
            final Set<Property> properties = super.getProperties(type);
            // isAssignableFrom also applies this filter when a supertype of CheckSettingsConfig is
            // passed in.
            if (type.isAssignableFrom(CheckSettingsConfig.class)) {
                properties.removeIf(property -> Arrays.asList("id", "unrecognizedRules", "resource", "warningMessage").contains(property.getName()));
            }
            return properties;
        }

        @Override
        protected MappingNode representJavaBean(Set<Property> properties, Object javaBean) {
            // Registering Tag.MAP once per bean class makes beans dump as plain maps without Java
            // class tags.
            if (!classTags.containsKey(javaBean.getClass())) {
                addClassTag(javaBean.getClass(), Tag.MAP);
            }

            return super.representJavaBean(properties, javaBean);
        }
    }

}
