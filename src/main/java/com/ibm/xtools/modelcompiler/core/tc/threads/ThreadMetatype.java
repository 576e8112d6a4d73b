/*
 * Converts TCJS thread objects to and from single reference strings. A logical thread is written
 * as its bare name. A physical thread is written as '/' followed by ';'-separated fields: name,
 * implementation class, priority, stack size, then the name of each logical thread it holds, with
 * any ';' inside a value preceded by a backslash. getReference builds these strings through
 * Encoder, and decode or decodeAndAdd read them back through Decoder, so the two field orders must
 * stay the same.
 */
package com.ibm.xtools.modelcompiler.core.tc.threads;

import com.hcl.xtools.transform.tcjs.threads.AbstractThread;
import com.hcl.xtools.transform.tcjs.threads.LogicalThread;
import com.hcl.xtools.transform.tcjs.threads.PhysicalThread;

import java.util.Collection;

/**
 * Model Compiler metatype for TCJS threads.
 */
public class ThreadMetatype {

    public static AbstractThread decode(String refString) {
        // Null or empty input yields null, and a leading '/' selects the physical form and is
        // stripped before parsing: "/T1;Impl;5;2048;L1" gives physical thread T1 holding logical
        // thread L1, while "L1" gives a logical thread.
        if (refString != null && refString.length() != 0) {
            if (refString.charAt(0) == '/') {
                return decodePhysical(refString.substring(1));
            }
            return decodeLogical(refString);
        }
        return null;
    }

    public static AbstractThread decodeAndAdd(String refString,
            Collection<? super AbstractThread> collection) {
        AbstractThread result = null;
        if (refString != null && refString.length() != 0) {
            if (refString.charAt(0) == '/') {
                result = decodePhysical(refString.substring(1));
            } else {
                result = decodeLogical(refString);
            }
        }
        // Only a decoded thread is added, so null or empty input, or a physical reference with
        // fewer than four fields, leaves the collection unchanged.
        if (result != null) {
            collection.add(result);
        }
        return result;
    }

    private static AbstractThread decodeLogical(String encoded) {
        return new LogicalThread(encoded);
    }

    private static AbstractThread decodePhysical(String encoded) {
        final Decoder decoder = new Decoder(encoded);
        final String name = decoder.get();
        final String implementationClass = decoder.get();
        final String priority = decoder.get();
        final String stackSize = decoder.get();
        PhysicalThread thread = null;
        // The stack size is the fourth field; if the input runs out before it, get returns null
        // and no thread is built, so "T1;Impl" decodes to null. An empty field between two
        // separators reads as an empty string, not null.
        if (stackSize != null) {
            thread = new PhysicalThread(name);
            thread.setImplementationClass(implementationClass);
            thread.setPriority(priority);
            thread.setStackSize(stackSize);
            // Every remaining field is one logical thread name, read until the input is used up.
            while (true) {
                final String logical = decoder.get();
                if (logical == null) {
                    break;
                }
                thread.addLogicalThread(new LogicalThread(logical));
            }
        }
        return thread;
    }

    public String getDisplayName(Object object) {
        if (object instanceof AbstractThread) {
            return ((AbstractThread) object).getName();
        }
        return null;
    }

    public String getReference(Object object) {
        if (object instanceof PhysicalThread) {
            return physicalReference((PhysicalThread) object);
        }
        if (object instanceof LogicalThread) {
            return logicalReference((LogicalThread) object);
        }
        return null;
    }

    private static String logicalReference(LogicalThread thread) {
        return thread.getName();
    }

    private static String physicalReference(PhysicalThread thread) {
        Encoder encoder = new Encoder();
        encoder.put(thread.getName());
        encoder.put(thread.getImplementationClass());
        encoder.put(thread.getPriority());
        encoder.put(thread.getStackSize());
        for (final LogicalThread logical : thread.getLogicalThreads()) {
            encoder.put(logical.getName());
        }
        return encoder.toString();
    }

    private static final class Decoder {

        private final String input;
        private final int length;
        private int offset;

        public Decoder(String input) {
            this.input = input;
            length = input.length();
            offset = 0;
        }

        /**
         * Reads one field from offset up to the next ';' that has no backslash before it, trims it
         * and moves offset past the separator; it returns null only once offset has reached the
         * end. On a\;b;c the first pass appends a\, sees the backslash and turns it into ';', and
         * the second pass appends b, so the call returns a;b and the next call returns c.
         */
        public String get() {
            if (offset < length) {
                final StringBuilder buffer = new StringBuilder();
                for (;;) {
                    int index = input.indexOf(';', offset);
                    if (index < 0) {
                        buffer.append(input.substring(offset));
                        offset = length;
                        break;
                    } else if (index == offset) {
                        offset = index + 1;
                        break;
                    } else {
                        buffer.append(input.substring(offset, index));
                        offset = index + 1;
                        if (input.charAt(index - 1) != '\\') {
                            break;
                        }
                        // escaped separator: replace the trailing backslash with ';'
                        buffer.setCharAt(buffer.length() - 1, ';');
                    }
                }
                final String result = buffer.toString().trim();
                return result;
            }
            return null;
        }
    }

    private static final class Encoder {

        private final StringBuilder buffer = new StringBuilder();
        /**
         * The first value put is preceded by '/' and later ones by ';', which gives the physical
         * form decode expects; each value must be non-null because its length is read first.
         */
        private char prefix = '/';

        public Encoder() {
        }

        public void put(String value) {
            final int length = value.length();
            buffer.ensureCapacity(buffer.length() + length + 1);
            buffer.append(prefix);
            for (int index = 0; index < length; index++) {
                final char c = value.charAt(index);
                if (c == ';') {
                    buffer.append('\\');
                }
                buffer.append(c);
            }
            prefix = ';';
        }

        @Override
        public String toString() {
            return buffer.toString();
        }
    }
}
