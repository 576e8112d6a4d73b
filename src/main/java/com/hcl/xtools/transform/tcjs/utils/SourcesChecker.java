package com.hcl.xtools.transform.tcjs.utils;

import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;

import java.util.Map;

import org.eclipse.emf.common.util.URI;

/**
 * Checks that the source is included.
 */
public class SourcesChecker {

    /**
     * Tells if fileName matches the sourcePattern.
     * <p>
     * Matches that source names matches regarding characters '*' and '?'.
     */
    private static boolean matchesSourcePattern(String fileName, String sourcePattern) {

        // Check that the source matches the pattern.
        String following = null;
        // Only the first '*' is split off here; any later ones are handled by the recursive call
        // on the rest.
        int position = sourcePattern.indexOf('*');
        if (position != -1) {
            following = sourcePattern.substring(position + 1);
            sourcePattern = sourcePattern.substring(0, position);
        }

        // Check that the preceding part matches.
        if (sourcePattern.length() > fileName.length())
            return false;
        // '?' matches any single character; other characters are compared case-insensitively.
        for (int i = 0; i < sourcePattern.length(); i++)
            if (sourcePattern.charAt(i) != '?'
                    && !sourcePattern.substring(i, i + 1).equalsIgnoreCase(fileName.substring(i, i + 1)))
                return false;

        // If there is a following part, try to match just the rest, and then recurse,
        // to let it match at every possible position in the source.
        if (following == null) {
            if (sourcePattern.length() == fileName.length())
                return true;
            return false;
        }
        // i runs up to fileName.length() so '*' can match nothing. For example, "a*c" against
        // "abc" tries "bc", "c" and "" with "c", and succeeds on "c".
        for (int i = sourcePattern.length(); i <= fileName.length(); i++)
            if (matchesSourcePattern(fileName.substring(i), following))
                return true;
        return false;
    }

    /**
     * Tells if the artifactFile is included in the transform configuration.
     */
    public static boolean isSourceFile(IJSTransformConfiguration jsTransformConfig, URI artFile) {
        String artFileName = URI.decode(artFile.lastSegment());
        return isSourceFile(jsTransformConfig, artFileName);
    }

    /**
     * Tells if the artifactFileName is included in the transform configuration.
     */
    public static boolean isSourceFile(IJSTransformConfiguration jsTransformConfig, String artFileName) {
        // Check that the file is explicitly included.
        Object rawSources = jsTransformConfig.get("sources");
        Map<?, ?> sources = asMap(rawSources);
        // A missing or non-Map "sources" setting includes every file.
        if (sources == null)
            return true;

        boolean included = false;
        boolean inclFound = false;
        boolean excluded = false;
        for (Object sourceObj : sources.values()) {
            // Values that are not strings are ignored.
            if (!(sourceObj instanceof String))
                continue;
            String pattern = (String) sourceObj;
            if (pattern.startsWith("!")) {
                excluded |= matchesSourcePattern(artFileName, pattern.substring(1));
            } else {
                inclFound = true;
                included |= matchesSourcePattern(artFileName, pattern);
            }
        }
        // && binds tighter than ||, so a matching "!" pattern rejects the file even when an
        // include pattern matches. With no include patterns, every file not excluded is accepted.
        if (inclFound && !included || excluded)
            return false;
        return true;
    }

    /** Returns obj as a Map, or null if it isn't a Map. */
    public static Map<?, ?> asMap(Object obj) {
        return (obj instanceof Map) ? (Map<?, ?>) obj : null;
    }
}
