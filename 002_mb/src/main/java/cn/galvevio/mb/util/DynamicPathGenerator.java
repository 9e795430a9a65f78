/*
 * Turns path templates into concrete paths. A template uses %1, %2 and so on for positional
 * arguments, plus $name(key,mod) tokens. getPath replaces each token with the bucket chosen by the
 * IHashStrategy registered under that name. getAbsolutePathByDepth instead cuts the template to a
 * number of slash-separated levels and expands each token into every bucket 0..mod-1.
 * getAbsolutePath and getAbsolutePathByDepth prefix basePath, which setBasePath keeps ending in a
 * slash.
 */
package cn.galvevio.mb.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicPathGenerator {
    private String basePath;
    private Map<String, IHashStrategy<Long>> hashStrategy;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        //保证基础目录以斜杠结尾
        if (basePath.endsWith("/")) {
            this.basePath = basePath;
        } else {
            this.basePath = basePath + "/";
        }
    }

    public Map<String, IHashStrategy<Long>> getHashStrategy() {
        return hashStrategy;
    }

    public void setHashStrategy(Map<String, IHashStrategy<Long>> hashStrategy) {
        this.hashStrategy = hashStrategy;
    }

    public String getAbsolutePath(String format, Object... args) {
        return basePath + getPath(format, args);
    }

    public String getPath(String format, Object... args) {
        // Only an explicit null array reaches this branch. A call with no varargs passes an empty
        // array, and the template is still scanned for tokens.
        if (args == null) {
            return format;
        }

        // Group 1 is the strategy name, group 2 is the key up to the first comma, and group 3 is
        // the modulus up to the closing parenthesis. After substitution, group 2 must parse as a
        // long and group 3 as an int.
        Pattern pattern = Pattern.compile("\\$(.+?)\\((.*?),(.*?)\\)");

        String str = format;
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                // Placeholders are 1-based and replaced wherever they occur; a null argument
                // leaves its placeholder in the text.
                str = str.replace("%" + (i + 1), args[i].toString());
            }
        }
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {

            // The token name must be a key in hashStrategy. For example, "logs/$crc(12345,4)"
            // becomes "logs/" followed by a bucket number in 0..3.
            String result = String.valueOf(//
                hashStrategy.get(matcher.group(1))//
                    .hash(//
                        Long.parseLong(matcher.group(2)), //
                        Integer.parseInt(matcher.group(3))));

            // Replaces every copy of the same token at once, so a repeated token found again later
            // has nothing left to change.
            str = str.replace(matcher.group(), result);
        }
        return str;

    }

    public List<String> getAbsolutePathByDepth(String format, int depth, Object... args) {
        if (args == null) {
            List rtn = new ArrayList<String>();
            rtn.add(basePath + format);
            return rtn;
        }

        List<String> input = new ArrayList<String>();
        List<String> output = new ArrayList<String>();
        Pattern pattern = Pattern.compile("\\$(.+?)\\((.*?),(.*?)\\)");

        //截取到指定层
        String str = format;
        int splitIndex = 0;
        // Each pass finds the next slash after the previous one. For "a/b/c/d" with depth 2 the
        // index goes 1, then 3, and the cut keeps "a/b". Depth 0 keeps nothing.
        for (int i = 0; i < depth; i++) {
            splitIndex = str.indexOf("/", splitIndex + 1);
        }

        // If the last search found no slash, the whole template is kept.
        if (splitIndex == -1) {
            splitIndex = str.length();
        }
        str = str.substring(0, splitIndex);
        for (int i = 0; i < args.length; i++) {
            str = str.replace("%" + (i + 1), args[i].toString());
        }

        //格式化
        input.add(basePath + str);
        Matcher matcher = pattern.matcher(str);
        // Each token multiplies the path set: every current path is replaced by mod copies, with
        // the token text swapped for 0..mod-1. For example, "x/$h(%1,2)/$h(%1,3)" gives 2 paths
        // after the first token and 6 after the second. Paths are taken from the end of input, so
        // the results are not in ascending order.
        while (matcher.find()) {
            output.clear();
            for (int j = input.size() - 1; j >= 0; j--) {
                //第一次是基础文件夹；之后是上一个 token 展开的路径
                String path = input.remove(j);

                //按取模数展开
                long num = Integer.parseInt(matcher.group(3));
                for (int i = 0; i < num; i++) {
                    output.add(path.replace(matcher.group(), String.valueOf(i)));
                }
            }
            input.addAll(output);
        }
        // Holds the paths produced by the last token. If the cut template has no token, the loop
        // never runs and this list is empty.
        return output;
    }
}
