package com.ibm.xtools.modelcompiler.models.cpp.writer;

import com.ibm.xtools.cpp2.model.CPPInheritance;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

public class WriterUtils {
	
	static class CommentFormat {
		
		public final String start;
		public final String end;
		public final String linePrefix;
		
		public CommentFormat(String start, String end, String linePrefix) {
			super();
			this.start = start;
			this.end = end;
			this.linePrefix = linePrefix;
		}
	}
	
	/**
	 * Returns true as soon as one inheritance has any non-null documentation. A null or empty list
	 * returns false.
	 */
	static boolean hasNonEmptyDoc(EList<CPPInheritance> list) {
		if(list == null || list.isEmpty())
			return false;
		for(CPPInheritance inh : list) {
			if ( inh.getDocumentation() !=null )
				return true;
		}
		return false;
	}

	/**
	 * Trim the comment so that all the whitespace and any '\' characters at the end of the comment
	 * are trimmed away
	 * @param comment
	 * @return trimmed comment
	 */
	static String trimComment(String comment) {
		if(comment == null)
			return comment;
		// remove leading and trailing whitespace
		comment = comment.trim();

		// get index of last character
		int end = comment.length() - 1;

		// walk backwards trimming the '\' characters
		int i = end;
		// Trailing backslashes are removed only after the whitespace trim. For example, "text \\"
		// becomes "text " and the inner space is kept.
		while (   (i >=0)
			   && (comment.charAt(i) == '\\')) {
			// the character is a '\', it has to be trimmed
			i--;
		}

		// The comment held nothing but backslashes.
		if(i < 0)
			return ""; //$NON-NLS-1$

		// Nothing was trimmed after the whitespace, so the trimmed string is returned unchanged.
		if(i == end)
			return comment;

		return comment.substring(0, i+1);
	}
	
	/**
	 * An unknown format falls back to plain "//" line comments with no start or end marker.
	 */
	static CommentFormat getCommentFormat(String format) {
		CommentFormat result = commentFormatMap.get(format);
		return result != null ? result : defaultCommentFormat;
	}
	
	static CommentFormat defaultCommentFormat = new CommentFormat(null, null, "//"); //$NON-NLS-1$
	static Map<String, CommentFormat> commentFormatMap = new HashMap<String, CommentFormat>();
	static {
		// Keys are exact tag strings and the match is case-sensitive.
		commentFormatMap.put("@Doxygen_JavaDoc@", new CommentFormat("/**", " */",  " *")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		commentFormatMap.put("@Doxygen_QT@", new CommentFormat("/*!",  " */",  "  ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	}

    /**
     * Returns a string where all '\' (backslash) characters have been
     * converted to '/' (forward slash)
     */
    public static String unixPath(String str)
    {
        // Null and empty input are returned as given.
        if (str == null || str.length() == 0)
        {
            return str; 
        }

        boolean modified = false;
        StringBuilder sb = new StringBuilder(str); 
        for (int i = 0; i < sb.length(); i++)
        {
            if (sb.charAt(i) == '\\')
            {
                sb.setCharAt(i, '/'); 
                modified = true;
            }
        }

        // When no backslash was found, the original instance is returned.
        if (modified)
        {
            return sb.toString(); 
        }
        return str; 
    }

	/**
	 * Return an object uri fragment.
	 * @param eObject
	 * @return null if no data
	 */
	public static String getUriFragment(EObject eObject) {
		// eObject must not be null. An object that is not in any resource yields null.
		Resource resource = eObject.eResource();
		if(resource == null)
			return null;
		return resource.getURIFragment(eObject);
	}
}
