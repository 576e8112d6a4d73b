package com.hcl.xtools.modelcompiler.common.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.emf.common.util.URI;

public class StringUtils
{   
    public static void appendEscaped( StringBuilder buffer, String string,
                                      int beginIndex, int endIndex) {
        for (int index = beginIndex; index < endIndex; ++index) {
            char ch = string.charAt(index);
            switch (ch) {
                case '\b':
                    buffer.append("\\b");
                    break;
                case '\f':
                    buffer.append("\\f");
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
                case '\u0007': // bell
                    buffer.append("\\a");
                    break;
                case 0xB: // vertical tab
                    buffer.append("\\v");
                    break;
                case '\"':
                case '\\':
                    buffer.append('\\');
                    buffer.append(ch);
                    break;
                default:
                    if (Character.isISOControl(ch)) {
                        // octal escape
                        buffer.append('\\');
                        buffer.append(Character.forDigit(ch >> 6 & 7, 8));
                        buffer.append(Character.forDigit(ch >> 3 & 7, 8));
                        buffer.append(Character.forDigit(ch >> 0 & 7, 8));
                    }
                    else {
                        buffer.append(ch);
                    }
            }
        } // next
    }

    public static String escaped( String string) {
        for (int index = 0, n = string.length(); index < n; ++index) {
            char ch = string.charAt(index);
            if (ch < 0x20 || ch == '\"' || ch == '\\' ||
            	Character.isISOControl(ch))
            {
                StringBuilder buffer = new StringBuilder(n + (n >>> 2));
                if (index != 0) {
                	buffer.append(string.substring(0, index));
                }
                appendEscaped(buffer, string, index, n);
                return buffer.toString();
            }
        }
        return string;
    }
		
	/**
	 * Replaces back slashes ('\\') with forward slashes.
	 */
	public static String toForwardSlashes(String str) {
		return str.replace("\\","/");
	}
	
	public static String fileStringForAuthorityURI(URI uri) {
        Path path = Paths.get(java.net.URI.create(uri.toString()));
		return toForwardSlashes(path.toString());
	}
}
