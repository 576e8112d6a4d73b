package com.hcl.xtools.modelcompiler.common.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.emf.common.util.URI;

public class StringUtils {

  public static void appendEscaped(final StringBuilder buffer, final String string, final int begin, final int end) {

    for (int i = begin; i < end; i++) {

      final char ch = string.charAt(i);

      switch (ch) {
      case '\\':
      case '"':
        buffer.append('\\');
        buffer.append(ch);
        break;
      case '\n':
        buffer.append("\\n");
        break;
      case '\r':
        buffer.append("\\r");
        break;
      case '\t':
        buffer.append("\\t");
        break;
      case '\b':
        buffer.append("\\b");
        break;
      case '\f':
        buffer.append("\\f");
        break;
      case 7:
        buffer.append("\\a");
        break;
      case 0x0b:
        buffer.append("\\v");
        break;
      default:
        if (Character.isISOControl(ch)) {
          // octal escape of the low nine bits
          buffer.append('\\');
          buffer.append(Character.forDigit((ch >> 6) & 07, 8));
          buffer.append(Character.forDigit((ch >> 3) & 07, 8));
          buffer.append(Character.forDigit((ch >> 0) & 07, 8));
        } else {
          buffer.append(ch);
        }
      }
    }
  }

  public static String escaped(final String string) {

    final int length = string.length();

    for (int i = 0; i < length; i++) {

      final char ch = string.charAt(i);

      if (ch < 0x20 || ch == '"' || ch == '\\' || Character.isISOControl(ch)) {

        // We're escaping, so allow for some extra
        // characters
        final StringBuilder escaped = new StringBuilder(length + (length >>> 2));

        // Copy up until this one, then leap in to
        // get the rest
        if (i != 0)
          escaped.append(string.substring(0, i));

        appendEscaped(escaped, string, i, length);

        return escaped.toString();
      }
    }

    return string;
  }

  public static String toForwardSlashes(String s) {
    s = s.replace("\\", "/");
    return s;
  }

  /**
   * Return the file system path string of a file URI, using forward slashes.
   */
  public static String fileStringForAuthorityURI(URI uri) {
    Path fileStr = Paths.get(java.net.URI.create(uri.toString()));
    return toForwardSlashes(fileStr.toString());

  }

  public static String capitalizeFirst(String in) {
    if (in == null || in.isEmpty())
      return in;
    return in.substring(0, 1).toUpperCase() + in.substring(1);

  }

}
