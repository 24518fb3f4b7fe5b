/*
 * Fixed description of the plugin for the Graylog server: id, name and description, plus two
 * versions read from a properties file on the classpath.
 */
package com.lornetix.gpf.util;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.Version;

public class UapOsNameMetaData implements PluginMetaData {
    /**
     * Classpath resource read by both version lookups. Its key "version" gives the plugin version
     * and "graylog.version" the minimum server version.
     */
    private static final String PLUGIN_PROPERTIES = "com.lornetix.gpf.uap-os/graylog-plugin.properties";

    @Override
    public String getUniqueId() {
        return "com.lornetix.gpf.util.UapOsNamePlugin";
    }

    @Override
    public String getName() {
        return "UapOsName";
    }

    @Override
    public String getAuthor() {
        return "Plugin Author <author@mail.example>";
    }

    @Override
    public URI getURL() {
        return URI.create("https://plugins.example/gpf");
    }

    @Override
    public Version getVersion() {
        // Version 0.0.0 tagged "unknown" is the default passed in for when the key cannot be read.
        return Version.fromPluginProperties(getClass(), PLUGIN_PROPERTIES, "version", Version.from(0, 0, 0, "unknown"));
    }

    @Override
    public String getDescription() {
        return "Description of UapOsName plugin";
    }

    @Override
    public Version getRequiredVersion() {
        return Version.fromPluginProperties(getClass(), PLUGIN_PROPERTIES, "graylog.version", Version.from(0, 0, 0, "unknown"));
    }

    @Override
    public Set<ServerStatus.Capability> getRequiredCapabilities() {
        // Empty set, so the plugin asks for no server capabilities.
        return Collections.emptySet();
    }
}
