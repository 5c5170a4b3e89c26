/*
 * Turns HTML into readable plain text with regular expressions: extract keeps paragraph breaks,
 * fragment flattens everything to one line, decodeEntities handles a fixed set of named and
 * numeric entities, and cap shortens long results with a notice.
 */
package com.zalralix.node;

import java.util.regex.Pattern;

public class HtmlText {

  /**
   * Removes script, style and noscript elements together with their contents; the backreference
   * makes the closing tag match the opening one.
   */
  private static final Pattern SCRIPT = Pattern.compile("(?is)<(script|style|noscript)[^>]*>.*?</\\1>");
  private static final Pattern COMMENT = Pattern.compile("(?s)<!--.*?-->");
  /**
   * Line breaks and closing block tags become newlines before the generic tag strip, which is what
   * keeps paragraphs apart.
   */
  private static final Pattern BLOCK = Pattern.compile("(?i)<\\s*(br|/p|/div|/li|/tr|/h[1-6]|/article|/section)[^>]*>");
  private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");

  private HtmlText() {}

  public static String extract(String html) {
    if (html == null) return "";
    String s = SCRIPT.matcher(html).replaceAll(" ");
    s = COMMENT.matcher(s).replaceAll(" ");
    s = BLOCK.matcher(s).replaceAll("\n");
    s = TAG.matcher(s).replaceAll("");
    // Entities are decoded only after tags are gone, so an escaped "&lt;b&gt;" stays as visible
    // text.
    s = decodeEntities(s);
    StringBuilder out = new StringBuilder();
    boolean blank = true;
    // Example: "<p>a</p><p>b</p>" becomes "a\nb\n" after the tag passes and splits into the lines
    // a and b, because split drops the trailing empty piece, giving "a\nb".
    for (String line : s.split("\n")) {
      String t = line.replaceAll("[ \\t\\x0B\\f\\r]+", " ").trim();
      // Runs of blank lines collapse to a single empty line; blank starts true, so leading blank
      // lines add nothing.
      if (t.isEmpty()) {
        if (!blank) { out.append("\n\n"); blank = true; }
      } else {
        if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
        out.append(t); blank = false;
      }
    }
    return out.toString().trim();
  }

  public static String fragment(String html) {
    if (html == null) return "";
    String s = TAG.matcher(html).replaceAll("");
    // Unlike extract, script contents survive, and every whitespace run, newlines included,
    // becomes one space.
    return decodeEntities(s).replaceAll("\\s+", " ").trim();
  }

  public static String decodeEntities(String s) {
    StringBuilder out = new StringBuilder();
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (c == '&') {
        int semi = s.indexOf(';', i);
        // Only a semicolon at most ten characters after the ampersand counts; otherwise, and for
        // unknown names, the ampersand is copied as is.
        if (semi > i && semi - i <= 10) {
          String ent = s.substring(i + 1, semi);
          String decoded = null;
          if (ent.equals("amp")) decoded = "&";
          else if (ent.equals("lt")) decoded = "<";
          else if (ent.equals("gt")) decoded = ">";
          else if (ent.equals("quot")) decoded = "\"";
          else if (ent.equals("apos")) decoded = "'";
          else if (ent.equals("nbsp")) decoded = " ";
          else if (ent.startsWith("#x") || ent.startsWith("#X")) {
            // NumberFormatException is an IllegalArgumentException, so bad digits and out-of-range
            // code points both leave decoded null and the text untouched; "&#x41;" gives "A".
            try { decoded = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16))); } catch (IllegalArgumentException ignored) {}
          } else if (ent.startsWith("#")) {
            try { decoded = new String(Character.toChars(Integer.parseInt(ent.substring(1)))); } catch (IllegalArgumentException ignored) {}
          }
          if (decoded != null) { out.append(decoded); i = semi + 1; continue; }
        }
      }
      out.append(c);
      i++;
    }
    return out.toString();
  }

  public static String cap(String s, int max) {
    if (s == null) return "";
    if (s.length() <= max) return s;
    // The notice is added after cutting, so a capped result is longer than max.
    return s.substring(0, max) + "\n[truncated - the page/result was longer]";
  }
}
