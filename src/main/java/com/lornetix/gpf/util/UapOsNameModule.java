/*
 * Adds UapOsName under its NAME to the pipeline function map that Guice builds from the installed
 * plugin modules.
 */
package com.lornetix.gpf.util;

import org.graylog.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.graylog2.plugin.PluginModule;

/**
 * Registers the uap_osname function for pipeline rules.
 */
public class UapOsNameModule extends PluginModule {
    @Override
    protected void configure() {
        ProcessorFunctionsModule.addMessageProcessorFunction(binder(), UapOsName.NAME, UapOsName.class);
    }
}
