package com.ibm.xtools.modelcompiler.models.cpp.util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Names used in C++
 *
 */
@SuppressWarnings("all")
public final class CppNames {
  public static final String C_plus_plus = "C++";
  public static final String INT = "int";
  public static final String BOOL = "bool";
  /**
   * Used between a qualifier and a name when building qualified C++ names.
   */
  public static final String SEPARATOR = "::";
  public static final String VOID = "void";
  
  /**
   * A valid identifier in C++ is a sequence of one or more characters.
   * The first character must be a Latin letter (a-z, A-Z, _)
   * The remaining characters can be Latin letters, digits (0-9) or underscores(_).
   * Identifiers in C++ are case sensitive.
   */
  
  private final static Pattern IdPattern = Pattern.compile("[\\p{Alpha}_][\\p{Alnum}_]*");
  
  /**
   * Names in this set are rejected by isValidIdentifier. Lookup is exact and case-sensitive, so
   * "Class" is not rejected.
   */
  private final static Set<String> Keywords = new HashSet<>(64);
  static {
    Keywords.add("asm");
    Keywords.add("auto");
    Keywords.add("bool");
    Keywords.add("break");
    Keywords.add("case");
    Keywords.add("catch");
    Keywords.add("char");
    Keywords.add("class");
    Keywords.add("const");
    Keywords.add("const_cast");
    Keywords.add("continue");
    Keywords.add("default");
    Keywords.add("delete");
    Keywords.add("do");
    Keywords.add("double");
    Keywords.add("dynamic_cast");
    Keywords.add("else");
    Keywords.add("enum");
    Keywords.add("explicit");
    Keywords.add("export");
    Keywords.add("extern");
    Keywords.add("false");
    Keywords.add("float");
    Keywords.add("for");
    Keywords.add("friend");
    Keywords.add("goto");
    Keywords.add("if");
    Keywords.add("inline");
    Keywords.add("int");
    Keywords.add("long");
    Keywords.add("mutable");
    Keywords.add("namespace");
    Keywords.add("new");
    Keywords.add("operator");
    Keywords.add("private");
    Keywords.add("protected");
    Keywords.add("public");
    Keywords.add("register");
    Keywords.add("reinterpret_cast");
    Keywords.add("return");
    Keywords.add("short");
    Keywords.add("signed");
    Keywords.add("sizeof");
    Keywords.add("static");
    Keywords.add("static_cast");
    Keywords.add("struct");
    Keywords.add("switch");
    Keywords.add("template");
    Keywords.add("this");
    Keywords.add("throw");
    Keywords.add("true");
    Keywords.add("try");
    Keywords.add("typedef");
    Keywords.add("typeid");
    Keywords.add("typename");
    Keywords.add("union");
    Keywords.add("unsigned");
    Keywords.add("using");
    Keywords.add("virtual");
    Keywords.add("void");
    Keywords.add("volatile");
    Keywords.add("wchar_t");
    Keywords.add("while");
  }
  
  /**
   * True only when the whole name matches IdPattern and is not a keyword. \p{Alpha} and \p{Alnum}
   * are ASCII-only here, so accented letters fail. The empty string fails the pattern, and null
   * throws from matcher. Examples: "_x1" is valid, while "1x" and "class" are not.
   */
  public static boolean isValidIdentifier(String name) {
    if (IdPattern.matcher(name).matches()) {
      // it matches the pattern, sequence of char and digits
      // next need to check if name is a Keyword in C++
      if (!Keywords.contains(name)) return true;
    }
    return false;
  }
  
  
}
