/*
 * Plugin entry point that pairs a new UapOsNameMetaData with a single UapOsNameModule, returned as
 * a one-element list.
 */
package com.lornetix.gpf.util;

import java.util.Collection;
import java.util.Collections;

import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;

public class UapOsNamePlugin implements Plugin {
    @Override
    public PluginMetaData metadata() {
        // A new metadata object on each call, which holds no state of its own.
        return new UapOsNameMetaData();
    }

    @Override
    public Collection<PluginModule> modules () {
        return Collections.<PluginModule>singletonList(new UapOsNameModule());
    }
}
