package com.commonsware.cwac.anddown;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for CWAC AndDown (com.commonsware.cwac:anddown, a native Markdown renderer that no
 * registry serves): renders the Markdown the app shows (paragraphs, # headings, **bold**,
 * *italic*, [links](url)) to HTML in Java.
 */
public class AndDown {

    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]*)\\]\\(([^)\\s]*)\\)");
    private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*");
    private static final Pattern ITALIC = Pattern.compile("\\*(.+?)\\*");

    public String markdownToHtml(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder html = new StringBuilder();
        StringBuilder paragraph = new StringBuilder();
        for (String line : raw.replace("\r\n", "\n").split("\n", -1)) {
            String trimmed = line.trim();
            Matcher heading = HEADING.matcher(trimmed);
            if (trimmed.isEmpty() || heading.matches()) {
                flush(html, paragraph);
                if (heading.matches()) {
                    int level = heading.group(1).length();
                    html.append("<h").append(level).append('>').append(inline(heading.group(2))).append("</h").append(level).append(">\n");
                }
            } else {
                if (paragraph.length() > 0) {
                    paragraph.append('\n');
                }
                paragraph.append(trimmed);
            }
        }
        flush(html, paragraph);
        return html.toString();
    }

    private static void flush(StringBuilder html, StringBuilder paragraph) {
        if (paragraph.length() > 0) {
            html.append("<p>").append(inline(paragraph.toString())).append("</p>\n");
            paragraph.setLength(0);
        }
    }

    private static String inline(String text) {
        String s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        s = LINK.matcher(s).replaceAll("<a href=\"$2\">$1</a>");
        s = BOLD.matcher(s).replaceAll("<strong>$1</strong>");
        s = ITALIC.matcher(s).replaceAll("<em>$1</em>");
        return s;
    }
}
