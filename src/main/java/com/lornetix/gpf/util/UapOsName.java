/*
 * Graylog pipeline function uap_osname that turns a user-agent string into an operating-system
 * label. Evaluate reads its one required string argument and tests it against five regular
 * expressions in a fixed order. It returns the label paired with the first match, or an empty
 * string when none fits.
 */
package com.lornetix.gpf.util;

import org.graylog.plugins.pipelineprocessor.EvaluationContext;
import org.graylog.plugins.pipelineprocessor.ast.expressions.Expression;
import org.graylog.plugins.pipelineprocessor.ast.functions.Function;
import org.graylog.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.graylog.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.graylog.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;

public class UapOsName implements Function<String> {

    public static final String NAME = "uap_osname";
    private static final String PARAM = "value";

    /**
     * The sole argument, listed by the descriptor and read back in evaluate.
     */
    private final ParameterDescriptor<String, String> valueParam = ParameterDescriptor.string(PARAM).description("Function will reterieve os name from user-agent-string.").build();

    /**
     * A constant argument expression is evaluated once with an empty context, not once per
     * message.
     */
    @Override
    public Object preComputeConstantArgument(FunctionArgs args, String name, Expression arg) {
        return arg.evaluateUnsafe(EvaluationContext.emptyContext());
    }

    @Override
    public String evaluate(FunctionArgs args, EvaluationContext context) {

        String data = valueParam.required(args, context);
        // Default result, kept when the loop finds no match.
        String osname = "";
        // Patterns are checked in order; the first match picks the os name at the same index
        String patternStrings[] = {"(\\w+)/((\\d)(\\.))?(\\d)(\\.)(\\d)(\\s)(\\()Linux(\\;)((\\s)U(\\;))?(\\s)Android(\\;)?(\\s)((\\d)(\\.))?(\\d)(\\.)(\\d)(\\;)(\\s)(\\b).*","Mozilla/5.0(\\s)(\\()((iPad;)|(iPhone;))(\\s)CPU((\\s)iPhone)?(\\s)OS(\\s)((\\d+)_)?(\\d+)_(\\d+)(\\s)like(\\s)Mac(\\s)OS(\\s)X(\\))(\\s)AppleWebKit(\\/)(\\d+)(\\.)(\\d+)(\\.)(\\d+)(\\s)(\\()KHTML(\\,)(\\s)like(\\s)Gecko(\\))(\\s)(\\b).*","Mozilla/5.0(\\s)(\\()Macintosh;(\\s)Intel(\\s)Mac(\\s)OS(\\s)X(\\s)(\\d+)_(\\d+)_(\\d+)(\\))(\\s)AppleWebKit/(\\d+)(\\.)(\\d+)((\\.)(\\d+))?(\\s)(\\()KHTML,(\\s)like(\\s)Gecko(\\))((\\s)(Version|Chrome)/(\\d+).(\\d+).(\\d+)(.(\\d+))?(\\s)Safari/(\\d+).(\\d+)(.(\\d+))?)?","(.*\\bWindows\\b.*)","(\\w+)/(\\d+)(\\.)(\\d+)(\\s)(\\()(SMART-TV;(\\s))?((X11|Unknown|QtEmbedded)(\\;)((\\s)U(\\;))?(\\s))?Linux(\\b).*((\\b).*)?"};

        // Parallel to patternStrings, with five entries each. Order matters: an agent containing
        // "(Linux; Android" can also fit the last pattern, so Android is tried first.
        String osnames[] = {"Android", "iOS", "Mac OS X", "Windows", "Linux"};

        for (int i = 0; i < patternStrings.length; i++) {

            // String.matches needs the whole value to fit. "Mozilla/5.0 (Windows NT 10.0)" fails
            // the first three patterns and stops at index 3, giving Windows.
            if (data.matches(patternStrings[i])) {

                osname = osnames[i];
                break;
            }

        }
      return osname;
    }

    @Override
    public FunctionDescriptor<String> descriptor() {
        return FunctionDescriptor.<String>builder()
                .name(NAME)
                .description("Returns the os name")
                .params(valueParam)
                .returnType(String.class)
                .build();
    }
}
