package com.ibm.xtools.modelcompiler.core.tc.impl;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;

public class TCRefParser
{

	/**
	 * Segments allow word characters, hyphens, dots and percent escapes, and the TC form adds the
	 * extension.
	 */
	static final String			pathElement	 = "(\\w|-|_|\\d|\\.|\\%)+"; //$NON-NLS-1$
	static final String			pathElementTC	 = "(\\w|-|_|\\d|\\.|\\%)+\\.(tc|TC|tC|Tc)"; //$NON-NLS-1$

	static final Pattern		patternPlatform	= Pattern
	                .compile("string(platform:/resource/" + "(" + pathElement //$NON-NLS-1$ //$NON-NLS-2$
	                                + "/)*" + pathElementTC + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	static final Pattern		patternPathmap	 = Pattern
	                .compile("string(pathmap://" + "(" + pathElement + "/)*" //$NON-NLS-1$ //$NON-NLS-2$
	                                + pathElementTC + ")"); //$NON-NLS-1$
	static final Pattern		patternPlugin	 = Pattern
	                .compile("string(platform:/plugin/" + "(" + pathElement //$NON-NLS-1$ //$NON-NLS-2$
	                                + "/)*" + pathElementTC + ")"); //$NON-NLS-1$ //$NON-NLS-2$

	static final Pattern[]	refPatterns	 = new Pattern[] { patternPlatform,
	                patternPathmap, patternPlugin,	};

	final String							ref;
	final Set<String>					uries				 = new LinkedHashSet<String>();

	public TCRefParser( String ref )
	{
		this.ref = ref;
	}

	public Set<String> parse()
	{
		doParse();
		return uries;
	}

	void doParse()
	{
		// Results are grouped by pattern order: platform resource matches first, then pathmap,
		// then plugin.
		for (Pattern pattern : refPatterns)
		{
			Matcher m = pattern.matcher(ref);
			while (m.find())
			{
				String uri = URI.decode(m.group(1));
				uries.add(uri);
			}
		}
	}

}
