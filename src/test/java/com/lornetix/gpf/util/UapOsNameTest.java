/*
 * Tests uap_osname along the same path the example takes. Here the parser is built straight from
 * UapOsNamePlugin's modules, without ServiceLoader, and rules are run through UapOsNameExample.
 * Discovery is tested on its own, including the version gate that loadPlugins applies.
 */
package com.lornetix.gpf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.graylog.plugins.pipelineprocessor.ast.Rule;
import org.graylog.plugins.pipelineprocessor.parser.ParseException;
import org.graylog.plugins.pipelineprocessor.parser.PipelineRuleParser;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.Version;
import org.junit.Test;

public class UapOsNameTest {

    private static final String WINDOWS = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /**
     * copyOf turns the plugin's module collection into the List that parser takes. JUnit 4 creates
     * a new instance, and so a new parser, for each test method.
     */
    private final PipelineRuleParser parser = UapOsNameExample.parser(List.copyOf(new UapOsNamePlugin().modules()));

    @Test
    public void namesTheOsOfEachUserAgentOrNothing() throws Exception {
        // Each case holds the expected os first, then the user agent. The expected "" covers both
        // an unset os and an empty one, because run maps null to "".
        String[][] cases = {
            // Matches the Linux pattern too: Android must win by order.
            {"Android", "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 5 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.99 Mobile Safari/537.36"},
            {"iOS", "Mozilla/5.0 (iPhone; CPU iPhone OS 10_3_1 like Mac OS X) AppleWebKit/603.1.30 (KHTML, like Gecko) Mobile/14E304"},
            {"Mac OS X", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"},
            {"Windows", WINDOWS},
            {"Linux", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"},
            {"", "curl/8.4.0"},
        };
        Rule rule = parser.parseRule(UapOsNameExample.RULE, false);
        for (String[] c : cases) {
            // The user agent is the failure message, so a failing case names its input.
            assertEquals(c[1], c[0], UapOsNameExample.run(rule, c[1]));
        }
    }

    @Test
    public void takesAConstantArgumentAndRefusesNone() throws Exception {
        String constant = "rule \"c\" when true then set_field(\"os\", uap_osname(\"" + WINDOWS + "\")); end";
        // The message's user_agent is curl, yet the result is Windows, so the constant argument is
        // what gets used.
        assertEquals("Windows", UapOsNameExample.run(parser.parseRule(constant, false), "curl/8.4.0"));
        // A call with no argument is rejected when the rule is parsed, not when it runs.
        assertThrows(ParseException.class, () -> parser.parseRule("rule \"n\" when true then set_field(\"os\", uap_osname()); end", false));
    }

    @Test
    public void serverFindsThePluginWithItsVersions() {
        // orElseThrow fails the test if discovery or the version check left the plugin out.
        Plugin plugin = UapOsNameExample.loadPlugins().stream().filter(UapOsNamePlugin.class::isInstance).findFirst().orElseThrow();
        PluginMetaData metadata = plugin.metadata();
        Version server = Version.CURRENT_CLASSPATH;
        assertEquals(Version.from(1, 0, 0), metadata.getVersion());
        // The required version is the running server's major.minor.patch, so the check on the next
        // line passes.
        assertEquals(Version.from(server.major, server.minor, server.patch), metadata.getRequiredVersion());
        assertTrue(server.sameOrHigher(metadata.getRequiredVersion()));
    }
}
