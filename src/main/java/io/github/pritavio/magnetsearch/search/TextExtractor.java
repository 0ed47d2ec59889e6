/*
 * Cuts out the text between a start marker and an end marker. It returns the match plus everything
 * after the end marker, so callers can run extract again on restText to walk through repeated
 * fields.
 */
package io.github.pritavio.magnetsearch.search;

public class TextExtractor {

    public static class ExtractResult {
        public String match = "";
        public String restText = "";

        @Override
        public String toString() {
            return "ExtractResult{" +
                    "match='" + match + '\'' +
                    ", restText='" + restText + '\'' +
                    '}';
        }
    }

    /**
     * 从字符串中获取并截取目标字符串
     * @param start, 目标字符串前缀
     * @param end, 目标字符串后缀, 取值null，则取到字符串结尾
     * @param text, 原始字符串
     * @return 返回截取结果
     */
    public static ExtractResult extract(String start, String end, String text) {
        ExtractResult result = new ExtractResult();
        int s = text.indexOf(start);
        if (s < 0) {
            return result;
        }

        if (end != null) {
            // 取一段
            int e = text.indexOf(end, s + start.length());
            // The end is searched from just after the start marker, so this test catches the case
            // where indexOf returns -1 because the end marker is missing. Example: extract("<b>",
            // "</b>", "x<b> hi </b>y") gives s=1 and e=8, so match is "hi" and restText is "y".
            if (e <= s) {
                return result;
            }

            result.match = text.substring(s + start.length(), e).trim();
            result.restText = text.substring(e + end.length());
        } else {
            // 取到字符串结尾
            result.match = text.substring(s + start.length());
        }
        return result;
    }

}
