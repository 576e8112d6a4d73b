/*
 * Expands $(NAME) variable references in strings, looking each name up first in its own map and
 * then, unless disabled, in the given Env. replace first rewrites ${NAME} into the round-bracket
 * form and then substitutes repeatedly, so values may themselves hold further $(...) references.
 * Names that resolve nowhere are collected across calls in undefinedVars.
 */
package com.hcl.xtools.modelcompiler.common.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VarReplacer
{
	protected final Map<String,String> map;
	protected final Env                env;
	protected boolean                  ignoreEnv = false;
	/**
	 * Insertion-ordered and without duplicates; nothing here clears it, so it grows over every
	 * replace call on this instance.
	 */
	protected Set<String>              undefinedVars = new LinkedHashSet<>();

	public VarReplacer(Env env) {
		this.map = new HashMap<>();
		this.env = env;
	}

	public VarReplacer(Env env, Map<String,String> map ) {
		// Copies the given map, so later changes to the caller's map are not seen.
		this.map = new HashMap<>(map);
		this.env = env;
	}

	public VarReplacer map( Map<String,String> map ) {
		this.map.putAll(map);
		return this;
	}

	public VarReplacer map( String var, String value ) {
		if( var != null && value != null ) {
			map.put(var, value);
		}
		return this;
	}

	public VarReplacer ignoreEnv(boolean ignore) {
		this.ignoreEnv = ignore;
		return this;
	}
	
	public Set<String> getUndefinedVars() {
		return Collections.unmodifiableSet(undefinedVars);
	}
	
	public String replace( String s ) {
		return replace(s,true);
	}
	
	public String replace( String s, boolean keepUndefined ) {
		// Strings shorter than four characters cannot hold a named reference such as $(A) and are
		// returned unchanged.
		if( s == null || (s.length()<4) ) {
			return s;
		}
        String ss = normalize(s);
        return doReplace(ss, keepUndefined);
	}

	public static String normalize(String str) {
		return normalize( str, true);
	}
	
    /**
     * Rewrites each ${NAME} as $(NAME) when toRoundBrackets is true, and each $(NAME) as ${NAME}
     * when false; with no match the input object itself is returned.
     */
    public static String normalize(String str, boolean toRoundBrackets) {
		if( str == null ) { return str; }
		boolean replaced = false;
        Matcher matcher = (toRoundBrackets ? VAR_PATTERN_2 : VAR_PATTERN_1).matcher(str);
        StringBuilder sb = new StringBuilder();
        int end = 0;
        while( matcher.find() ) {
			if( !replaced ) {
				replaced = true;
			}
        	String var = matcher.group(1);
            String value = (toRoundBrackets ? "$(" + var + ")" : "${" + var + "}" );        	
            int s = matcher.start();
            sb.append(str.substring(end,s));
            sb.append(value);
            end = matcher.end();
        }
        if( end < str.length() && replaced) {
            sb.append(str.substring(end));
        }
        return replaced ? (sb.toString()) : str;
    }
    
	protected String doReplace(String str, boolean keepUndefined) {
		if( str == null ) { return str; }
		boolean replaced = false;
		int recDetector = 0;
		// Each pass substitutes every match, and the loop repeats while a pass found any
		// reference, up to 100 passes; with A mapped to "$(B)x" and B to "y", "$(A)" becomes
		// "$(B)x", then "yx", and the third pass finds nothing.
		do {
			replaced = false;
	        Matcher matcher = VAR_PATTERN_1.matcher(str);
	        StringBuilder sb = new StringBuilder();
	        int end = 0;
	        while( matcher.find() ) {
			if( !replaced ) {
				replaced = true;
			}
	            String var = matcher.group(1);
	            String value = map.get(var);
	            if( value == null ) {
	            	value = getenv(var);
	            	if( value == null ) {
	            		undefinedVars.add(var);
	            		// Undefined names become empty text unless keepUndefined is set, in which
	            		// case the original $(NAME) text is written back.
	            		if( !keepUndefined ) {
	            			value = "";
	            		}
	            	}
	            }
	            
	            int s = matcher.start();

	            sb.append(str.substring(end,s));
	            sb.append(value != null ? value : matcher.group(0));
	            end = matcher.end();
	        }
	        if( end < str.length() && replaced) {
	            sb.append(str.substring(end));
	        }
	        if( replaced ) {
	            str = sb.toString();
	        }
		} while( replaced && (++recDetector < 100) );
		if( recDetector > 100 ) {
			throw new IllegalArgumentException("Loop detected while replacing variables in: "+str);
		}
		return str;
	}

	public static String resolveString( Env env, String str ) {
		return new VarReplacer(env).replace(str);
	}
	
	/**
	 * Rewrites the list in place through ListIterator.set, so the list must allow element
	 * replacement.
	 */
	public static void resolveStrings( Env env, List<String> strings ) {
		VarReplacer replacer = new VarReplacer(env);
		for( ListIterator<String> i = strings.listIterator(); i.hasNext(); ) {
			String string = i.next();
			i.set(replacer.replace(string));
		}
	}

	public String getenv( String var ) {
		return ignoreEnv ? null : env.getenv(var);
	}
    
    public String getFormattedPatternString(String inputString) {
  		StringJoiner newString = new StringJoiner("");
      	newString.add("$(");
      	newString.add(inputString);
        newString.add(")");        
      	return newString.toString();
      }

	static final Pattern VAR_PATTERN_1 = Pattern.compile("\\$\\((\\w*)\\)");
	static final Pattern VAR_PATTERN_2 = Pattern.compile("\\$\\{(\\w*)\\}");
}
