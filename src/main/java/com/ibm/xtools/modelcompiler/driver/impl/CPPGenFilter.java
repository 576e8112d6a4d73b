/*
 * Builds the source and TC selections that limit C++ generation from the raw genSource and TC
 * option strings, and hands them out through the ICPPGenFilter getters. The constructor parses the
 * source value first, then the TC value, both into insertion-ordered sets that the getters return
 * directly. A source item is sorted by its prefix into ids or qualified names; any other item is
 * read as a file whose lines each add TCs. Problems become warnings or errors on the shared
 * MessageList.
 */
package com.ibm.xtools.modelcompiler.driver.impl;

import com.hcl.xtools.modelcompiler.common.cpp.ICPPGenFilter;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Scanner;
import java.util.Set;

public class CPPGenFilter implements ICPPGenFilter {
    /**
     * Holds XMI ids and whole platform URIs; LinkedHashSet keeps first-seen order and drops
     * duplicates.
     */
    final Set<String> ids = new LinkedHashSet<String>();
    final Set<String> qnames = new LinkedHashSet<String>();
    /**
     * Holds absolute, normalized paths of existing TC files, lower-cased on Windows so paths
     * differing only in case count once.
     */
    final Set<String> tcs = new LinkedHashSet<String>();
    final MessageList messages;
    final Env env;

    public CPPGenFilter(Env env, MessageList messages, String genSourceValue, String genTCValue) {
        this.env = env;
        this.messages = messages;
        // Source list may also reference files whose lines list TCs
        parseSource(genSourceValue);
        parseTCs(genTCValue);
    }

    void parseSource(String value) {
        if (value == null) {
            return;
        }
        // Take into account that source list can be inside one pair of quotes
        if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        try (Scanner s = new Scanner(value)) {
            // Splits on commas with any surrounding whitespace, so "#a , @b" yields the items #a
            // and @b.
            s.useDelimiter("\\s*,\\s*");
            while (s.hasNext()) {
                String item = s.next();
                try {
                    // platform: URIs are stored whole, while the # and @ prefixes are cut off
                    // before storing.
                    if (item.startsWith("platform:")) {
                        ids.add(item);
                    } else if (item.startsWith("#")) {
                        ids.add(item.substring(1));
                    } else if (item.startsWith("@")) {
                        qnames.add(item.substring(1));
                    } else {
                        // Relative paths are resolved against env.getCWD() rather than the process
                        // directory.
                        Path p = Paths.get(item);
                        if (!p.isAbsolute()) {
                            p = env.getCWD().resolve(p);
                        }
                        if (Files.exists(p) && Files.isRegularFile(p)) {
                            // Each line of the file is parsed as its own TC list, so one line may
                            // hold several comma-separated paths.
                            Files.readAllLines(p).forEach(s1 -> {
                                parseTCs(s1);
                            });
                        } else {
                            messages.formatWarning("Cannot find file %s", p);
                        }
                    }
                } catch (Exception e) {
                    messages.formatError("--genSource: failed to parse %s in %s", item, value);
                    messages.add(new Message(e));
                }
            }
        }
    }

    void parseTCs(String value) {
        if (value == null) {
            return;
        }
        // Take into account that tcs list can be inside one pair of quotes
        if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }

        try (Scanner s = new Scanner(value)) {
            s.useDelimiter("\\s*,\\s*");

            while (s.hasNext()) {
                String item = s.next();
                // Unlike parseSource, this loop has no catch, so a Paths.get failure propagates to
                // the caller.
                Path p = Paths.get(item);
                if (!p.isAbsolute()) {
                    p = env.getCWD().resolve(p);
                }
                if (Files.exists(p) && Files.isRegularFile(p)){
                    // Example: on Windows, C:\Work\A.tc is stored as c:\work\a.tc.
                    String s1 = p.toAbsolutePath().normalize().toString();
                    tcs.add(Env.IS_WIN ? s1.toLowerCase() : s1) ;
                }
                else {
                    // Missing or non-regular paths are warned about and left out of tcs.
                    messages.formatWarning("Cannot find file %s", p);
                }
            } 
        }
    }

    @Override
    public Set<String> getSourceIDs() {
        // Returns the live set, not a copy.
        return ids;
    }

    @Override
    public Set<String> getSourceQNames() {
        return qnames;
    }

    @Override
    public Set<String> getTCs() {
        return tcs;
    }
}
