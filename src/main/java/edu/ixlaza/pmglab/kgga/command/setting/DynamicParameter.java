/*
 * Parses the argument list of one option in the manner of function-call arguments, against a fixed
 * list of declared parameters. Each declared parameter is "keyword" or "keyword=default". convert
 * first finds where keyword arguments begin and rejects any positional argument after them. It
 * then fills a map from keyword to value: positional values by declared order, keyword values by
 * name, and declared defaults for the rest. Any parameter still missing, or any duplicate, raises
 * a ParameterException.
 */
package edu.ixlaza.pmglab.kgga.command.setting;

import edu.ixlaza.pmglab.commandParser.converter.IConverter;
import edu.ixlaza.pmglab.commandParser.exception.CommandParserException;
import edu.ixlaza.pmglab.commandParser.exception.ParameterException;
import edu.ixlaza.pmglab.container.indexable.LinkedSet;
import edu.ixlaza.pmglab.utils.Assert;

import gnu.trove.map.hash.THashMap;

import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * Automatic parameter checker
 *
 * example:
 *      function func(gene, weight) # the gene and weight are keywords
 *      func(gene1, 25) is legal
 *      func(gene=gene1, weight=25) is legal
 *      func(gene=gene1, 25) is illegal
 * </pre>
 */
public class DynamicParameter implements IConverter<Map<String, String>> {
    /**
     * The declared parameters in order. Position i receives the i-th positional argument.
     */
    final Param[] argLists;

    /**
     * Rejects a repeated keyword, and a parameter without a default that comes after one with a
     * default. This keeps defaults at the tail, which the positional filling in convert relies on.
     */
    public DynamicParameter(String... argLists) {
        Set<String> keywords = new LinkedSet<>();

        this.argLists = new Param[argLists.length];

        int i = 0;
        for (String arg : argLists) {
            this.argLists[i] = new Param(arg);
            if (!keywords.add(this.argLists[i].keyword)) {
                throw new CommandParserException("duplicate argument '" + this.argLists[i].keyword + "' in function definition");
            }

            if (i >= 1 && this.argLists[i - 1].defaultValue != null && this.argLists[i].defaultValue == null) {
                throw new CommandParserException("non-default argument follows default argument: " + arg);
            }

            ++i;
        }
    }

    @Override
    public Map<String, String> convert(String name, String... params) {
        // keword supported:
        // arg1, arg2, arg3 # 按序录入参数
        // keyword1=arg1, keyword2=arg2, keyword3=arg3 # 指定录入参数
        // arg1, keyword2=arg2, keyword3=arg3 # 部分指定录入参数
        boolean containsEquals = false;
        int firstEqualIndex = -1;

        // Scans once. The first argument that contains '=' marks the start of keyword arguments;
        // any later argument without '=' is an error.
        for (int paramIndex = 0; paramIndex < params.length; paramIndex++) {
            String param = params[paramIndex];
            int index = param.indexOf("=");

            if (index != -1) {
                containsEquals = true;
                if (firstEqualIndex == -1) {
                    firstEqualIndex = paramIndex;
                }
            } else if (containsEquals) {
                throw new ParameterException("Invalid parameter " + name + ": positional argument follows keyword argument: " + param);
            }
        }

        Map<String, String> values = new THashMap<>();

        // 无关键字值
        if (firstEqualIndex == -1) {
            // Purely positional arguments: the first min(supplied, declared) parameters take
            // values in order.
            int minCount = Math.min(params.length, argLists.length);

            for (int i = 0; i < minCount; i++) {
                // 将给定的参数填进去
                values.put(argLists[i].keyword, params[i]);
            }

            // 给定的参数较少，用默认参数填入
            if (values.size() < argLists.length) {
                // Filling resumes at values.size(), which equals the count already filled because
                // declared keywords are distinct.
                for (int i = values.size(), argCount = argLists.length; i < argCount; i++) {
                    if (argLists[i].defaultValue == null) {
                        throw new ParameterException("Invalid parameter " + name + ": missing required positional argument: '" + argLists[i].keyword + "'");
                    }

                    values.put(argLists[i].keyword, argLists[i].defaultValue);
                }
            }

            // More arguments than declared parameters. For example, three declared and four given
            // leaves values at size 3, which is less than 4.
            if (values.size() < params.length) {
                throw new ParameterException("Invalid parameter " + name + ": too many arguments");
            }
        } else {
            // 准备填入参数
            if (firstEqualIndex == 0) {
                // 全部指定关键字
                for (String param : params) {
                    int index = param.indexOf("=");
                    // The keyword is whatever precedes the first '='. Names not among the declared
                    // parameters are still stored as given.
                    String keyword = param.substring(0, index);

                    if (values.containsKey(keyword)) {
                        throw new ParameterException("Invalid parameter " + name + ":  keyword argument repeated '" + keyword + "'");
                    }

                    values.put(keyword, param.substring(index + 1));
                }

                // 补充默认参数
                for (Param param : argLists) {
                    if (!values.containsKey(param.keyword)) {
                        if (param.defaultValue == null) {
                            throw new ParameterException("Invalid parameter " + name + ": missing required positional argument '" + param.keyword + "'");
                        }

                        // 填入默认参数
                        values.put(param.keyword, param.defaultValue);
                    }
                }
            } else {
                // 部分指定关键字
                // 前面的填入顺序关键字
                if (argLists.length < firstEqualIndex) {
                    throw new ParameterException("Invalid parameter " + name + ": too many arguments");
                }

                for (int i = 0; i < firstEqualIndex; i++) {
                    String param = params[i];
                    String keyword = argLists[i].keyword;

                    if (values.containsKey(keyword)) {
                        throw new ParameterException("Invalid parameter " + name + ":  keyword argument repeated '" + keyword + "'");
                    }

                    values.put(keyword, param);
                }

                for (int i = firstEqualIndex; i < params.length; i++) {
                    String param = params[i];
                    int index = param.indexOf("=");
                    String keyword = param.substring(0, index);

                    // A keyword may not repeat one already filled by position. For example, with a
                    // and b declared, the arguments "1","a=2" fail here.
                    if (values.containsKey(keyword)) {
                        throw new ParameterException("Invalid parameter " + name + ":  keyword argument repeated '" + keyword + "'");
                    }

                    values.put(keyword, param.substring(index + 1));
                }

                // 补充默认参数
                for (Param param : argLists) {
                    if (!values.containsKey(param.keyword)) {
                        if (param.defaultValue == null) {
                            throw new ParameterException("Invalid parameter " + name + ": missing required positional argument '" + param.keyword + "'");
                        }

                        // 填入默认参数
                        values.put(param.keyword, param.defaultValue);
                    }
                }
            }
        }

        return values;
    }

    /**
     * Example run: the arguments a=1 and b=2 come from position, c=2 and h=2 from keywords, and d
     * from its default 5. THashMap does not keep insertion order, so the printed order can differ.
     */
    public static void main(String[] args) {
        DynamicParameter parameter = new DynamicParameter("a", "b", "c", "d=5");
        System.out.println(parameter.convert("test", "1", "2", "c=2", "h=2"));
    }

    /**
     * One declared parameter. A null defaultValue means the argument is required.
     */
    static class Param {
        final String keyword;
        final String defaultValue;

        public Param(String arg) {
            Assert.that(arg != null && arg.length() > 0);
            // Splits at the first '=' only, so "d=5" gives keyword d and default "5". "x=" gives
            // an empty but non-null default, which still counts as optional.
            int index = arg.indexOf("=");

            if (index == -1) {
                this.keyword = arg;
                this.defaultValue = null;
            } else {
                this.keyword = arg.substring(0, index);
                this.defaultValue = arg.substring(index + 1);
            }
        }

        @Override
        public String toString() {
            if (this.defaultValue == null) {
                return this.keyword;
            } else {
                return this.keyword + "=" + this.defaultValue;
            }
        }
    }
}
