package com.hcl.xtools.modelcompiler.common.utils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;

public class StringUtils {

  /**
   * Pattern for Actor classes.
   */
  private static final String ACTOR_PATTERN = "\\b([A-Za-z0-9_]+)_Actor\\b";

  /**
   * Told about each "CapsuleName_Actor" that is replaced by "CapsuleName".
   */
  public interface ActorReplacementListener {
    void replaced(String capsuleName, String replacedText, String replacement);
  }

  /**
   * Writes chars [begin, end) as the body of a C/C++ string literal. Quote and backslash get a
   * backslash, common controls get named escapes, and any other ISO control char (0x00-0x1F,
   * 0x7F-0x9F) becomes an octal escape. All other chars, non-ASCII included, are copied as they
   * are.
   */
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
          // Three digits are always written, so a digit that follows cannot extend the escape. For
          // example 0x01 gives "\001", 0x7F gives "\177" and 0x9F gives "\237". Every ISO control
          // is below 0x200, so nine bits lose nothing.
          buffer.append(Character.forDigit((ch >> 6) & 07, 8));
          buffer.append(Character.forDigit((ch >> 3) & 07, 8));
          buffer.append(Character.forDigit((ch >> 0) & 07, 8));
        } else {
          buffer.append(ch);
        }
      }
    }
  }

  /**
   * Returns the same instance when nothing needs escaping. Otherwise it copies the clean prefix
   * and escapes from the first char that needs it, so a"b becomes a\"b.
   */
  public static String escaped(final String string) {

    final int length = string.length();

    for (int i = 0; i < length; i++) {

      final char ch = string.charAt(i);

      // This test must accept every char that appendEscaped changes, otherwise such a string would
      // be returned as it is.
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
    // Needs an absolute file URI; a malformed URI or another scheme throws
    // IllegalArgumentException. Path.toString uses platform separators, hence the conversion.
    Path fileStr = Paths.get(java.net.URI.create(uri.toString()));
    return toForwardSlashes(fileStr.toString());

  }

  public static String capitalizeFirst(String in) {
    if (in == null || in.isEmpty())
      return in;
    return in.substring(0, 1).toUpperCase() + in.substring(1);

  }

  /**
   * Updates capsule references in code written for the C++ generator to the Art run-time: replaces
   * CapsuleName_Actor with CapsuleName, and a capsule name with its type descriptor RTType_CapsuleName in the
   * functions classIsKindOf(A, B), incarnate(ref, A, ...), className(A), isSameType(A), canPlugin(A, ...) and
   * isKindOf(A), where A and B are in the given capsule names.
   *
   * @param code the code, can be null
   * @param capsuleNames the capsule names
   * @param onActorReplaced told about each CapsuleName_Actor replaced
   * @param onDescriptorReplaced told the capsule name of each replacement by its type descriptor
   * @return the updated code, or null if the code is null
   */
  public static String replaceCapsuleNameAndCapsuleDescriptors(String code, Set<String> capsuleNames,
      ActorReplacementListener onActorReplaced, Consumer<String> onDescriptorReplaced) {
    if (code == null)
      return null;
    // Runs first so that Foo_Actor inside the calls below is already Foo when they are matched:
    // isKindOf(Foo_Actor) becomes isKindOf(RTType_Foo).
    String result = replaceAll(code, ACTOR_PATTERN, matcher -> {
      String capsuleName = matcher.group(1);
      if (!capsuleNames.contains(capsuleName))
        return matcher.group();
      onActorReplaced.replaced(capsuleName, matcher.group(), capsuleName);
      return capsuleName;
    });
    // RTType_Foo is prefixed again only if that name is itself in capsuleNames, so a second pass
    // otherwise leaves descriptors alone.
    Function<String, String> rtType = name -> {
      if (!capsuleNames.contains(name))
        return name;
      onDescriptorReplaced.accept(name);
      return "RTType_" + name;
    };
    String id = "([a-zA-Z_][a-zA-Z0-9_]*)";
    // The call is rebuilt even when neither argument is a capsule, so its spacing is normalised:
    // classIsKindOf( a ,b ) becomes classIsKindOf(a, b). The descriptor callback fires once per
    // capsule argument.
    result = replaceAll(result, "classIsKindOf\\s*\\(\\s*" + id + "\\s*,\\s*" + id + "\\s*\\)",
        matcher -> "classIsKindOf(" + rtType.apply(matcher.group(1)) + ", " + rtType.apply(matcher.group(2)) + ")");
    // The first argument holds no comma. Group 3 runs to the first ')' on the same line, since '.'
    // matches no line break. For example incarnate(p, Foo, d) becomes incarnate(p, RTType_Foo, d).
    result = replaceAll(result, "incarnate\\s*\\(\\s*([^,]+?)\\s*,\\s*" + id + "\\b(.*?\\))",
        matcher -> capsuleNames.contains(matcher.group(2))
            ? "incarnate(" + matcher.group(1) + ", " + rtType.apply(matcher.group(2)) + matcher.group(3)
            : matcher.group());
    for (String function : new String[] { "className", "isSameType" })
      result = replaceAll(result, function + "\\s*\\(\\s*" + id + "\\s*\\)",
          matcher -> capsuleNames.contains(matcher.group(1)) ? function + "(" + rtType.apply(matcher.group(1)) + ")"
              : matcher.group());
    // Everything after the first comma, up to the first ')', is kept as it is.
    result = replaceAll(result, "canPlugin\\s*\\(\\s*" + id + "\\s*,\\s*([^)]+)\\)",
        matcher -> capsuleNames.contains(matcher.group(1))
            ? "canPlugin(" + rtType.apply(matcher.group(1)) + ", " + matcher.group(2) + ")"
            : matcher.group());
    return replaceAll(result, "isKindOf\\s*\\(\\s*" + id + "\\s*\\)",
        matcher -> capsuleNames.contains(matcher.group(1)) ? "isKindOf(" + rtType.apply(matcher.group(1)) + ")"
            : matcher.group());
  }

  /**
   * quoteReplacement keeps '$' and '\' literal; appendReplacement would otherwise read them as
   * group references. The pattern is compiled again on each call.
   */
  private static String replaceAll(String input, String regex, Function<Matcher, String> replacement) {
    Matcher matcher = Pattern.compile(regex).matcher(input);
    StringBuilder result = new StringBuilder();
    while (matcher.find())
      matcher.appendReplacement(result, Matcher.quoteReplacement(replacement.apply(matcher)));
    matcher.appendTail(result);
    return result.toString();
  }

}
