/*
 * Runs one pipeline rule over user agents without a full server. Plugins are found through
 * ServiceLoader, their Guice modules build the function map, and that map plus two core functions
 * feeds the parser that turns RULE into a Rule. Each line of standard input then gets a fresh
 * message and evaluation context, so nothing carries over between lines. The tests reuse
 * loadPlugins, parser and run, and run only needs a Rule that a parser from parser produced.
 */
package com.lornetix.gpf.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;

import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import org.graylog.plugins.pipelineprocessor.EvaluationContext;
import org.graylog.plugins.pipelineprocessor.ast.Rule;
import org.graylog.plugins.pipelineprocessor.ast.functions.Function;
import org.graylog.plugins.pipelineprocessor.functions.conversion.StringConversion;
import org.graylog.plugins.pipelineprocessor.functions.messages.SetField;
import org.graylog.plugins.pipelineprocessor.parser.FunctionRegistry;
import org.graylog.plugins.pipelineprocessor.parser.PipelineRuleParser;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.Version;

/**
 * Stand-in for the Graylog server, which needs MongoDB and OpenSearch and can't run here. It does the
 * server's part and no more: loads the plugins, installs their modules, parses one rule and runs it on a
 * message for each user agent read from standard input.
 */
public class UapOsNameExample {

    /**
     * to_string and set_field are core functions rather than plugin functions, which is why parser
     * registers them itself.
     */
    static final String RULE = "rule \"os name\" when true then set_field(\"os\", uap_osname(to_string($message.user_agent))); end";

    public static void main(String[] args) throws Exception {
        List<PluginModule> modules = new ArrayList<>();
        for (Plugin plugin : loadPlugins()) {
            System.out.println("Loaded plugin: " + plugin.metadata().getName() + " " + plugin.metadata().getVersion());
            modules.addAll(plugin.modules());
        }
        // The rule is parsed once and reused for every input line.
        Rule rule = parser(modules).parseRule(RULE, false);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Every line, empty ones included, counts as one user agent. Output is the os value, a
        // tab, then the input, so a line with no os starts with a tab.
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println(run(rule, line) + "\t" + line);
        }
    }

    /** Plugins found as the server finds them, less those inside the server jar, that it accepts. */
    static List<Plugin> loadPlugins() {
        List<Plugin> plugins = new ArrayList<>();
        for (ServiceLoader.Provider<Plugin> provider : ServiceLoader.load(Plugin.class).stream().toList()) {
            // Comparing the code source of the provider's class with that of Plugin skips plugins
            // packaged alongside Plugin itself. Using provider.type() means skipped plugins are
            // never instantiated.
            if (provider.type().getProtectionDomain().getCodeSource().equals(Plugin.class.getProtectionDomain().getCodeSource())) {
                continue;
            }
            Plugin plugin = provider.get();
            // A plugin that needs a newer server is dropped without a message. For example, a
            // running 6.1.0 accepts a required 6.1.0 but rejects 6.2.0.
            if (Version.CURRENT_CLASSPATH.sameOrHigher(plugin.metadata().getRequiredVersion())) {
                plugins.add(plugin);
            }
        }
        return plugins;
    }

    static PipelineRuleParser parser(List<PluginModule> modules) {
        // Guice collects the function entries from every module into one map. It is copied into a
        // HashMap so the core functions can be added.
        Map<String, Function<?>> functions = new HashMap<>(Guice.createInjector(modules)
                .getInstance(Key.get(new TypeLiteral<Map<String, Function<?>>>() {})));
        // put replaces any plugin function that registered the same name.
        functions.put(SetField.NAME, new SetField());
        functions.put(StringConversion.NAME, new StringConversion());
        return new PipelineRuleParser(new FunctionRegistry(functions));
    }

    static String run(Rule rule, String userAgent) {
        // The message text is the user agent itself, with source "example" and the current UTC
        // time.
        Message message = new Message(userAgent, "example", Tools.nowUTC());
        message.addField("user_agent", userAgent);
        EvaluationContext context = new EvaluationContext(message);
        // RULE's condition is always true, but checking it keeps run correct for any rule.
        if (rule.when().evaluateBool(context)) {
            // Statements run in rule order against the same context.
            rule.then().forEach(statement -> statement.evaluate(context));
        }
        // Returns "" when the rule left os unset, as with a user agent no pattern matches.
        return Objects.toString(message.getField("os"), "");
    }
}
