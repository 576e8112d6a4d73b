/*
 * Evaluates a textual integer expression, such as a multiplicity bound, to an int by recursive
 * descent over the characters of expression. evaluate first tries the whole text as one
 * '::'-qualified name and otherwise parses it through expr, product and primary. A name resolves
 * to an attribute default, an enumeration literal specification or a constant from the owning
 * node, and that text is folded by a new ConstantFolder sharing the known map. The known map
 * caches results and holds the recursive sentinel while a value is being computed, to catch
 * cycles. Each problem is reported through warn, which yields 0.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.utils;

import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.PropertyNLS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * The ConstantFolder is responsible for folding a constant character string expression into an
 * integral constant that can be used wherever a constant value is required.
 */
public final class ConstantFolder {
    static boolean isOperator(int ch) {
        switch (ch) {
            case '+':
            case '-':
            case '*':
            case '/':
            case '%':
                return true;
        }
        return false;
    }

    /** Marker object for now computing a value, meaning there's a recursion violation. */
    final static Integer recursive = new Integer(0);

    final Classifier context;
    final CPPGenerator generator;
    /**
     * Shared across nested folders and keyed either by the attribute or literal element or, for
     * node constants, by the name string.
     */
    final Map<Object, Integer> known;
    final int length;
    final Element element;
    /**
     * Index of the current character; peek returns -1 once it reaches length.
     */
    int offset;
    final String expression;
    /**
     * Non-null only during the trial name pass in evaluate, so that pass collects its messages
     * instead of reporting them.
     */
    List<String> warnings;

    public ConstantFolder(String expression, Classifier context, Element element,
            CPPGenerator generator, Map<Object, Integer> known) {
        super();
        this.context = context;
        this.element = element;
        this.expression = expression;
        this.known = known;
        this.generator = generator;
        offset = 0;
        length = expression.length();
        warnings = null;
    }

    /** Warn if a negative value is set as the multiplicity. */
    int checkNegative(int i) {
        if (i < 0) {
            return warn(PropertyNLS.MultiplicityNegative);
        }
        return i;
    }

    void consume() {
        ++offset;
    }

    public int evaluate() {
        offset = 0;
        int ch;
        // In locked mode only ':' and the end stop a name, so "A::B" resolves whole, while "N + 1"
        // becomes the name "N + 1", fails with a warning and falls through to expression parsing.
        if ((ch = peekNonWhite()) >= 0 && Character.isJavaIdentifierStart(ch)) {
            try {
                warnings = new ArrayList<String>();
                int val = checkNegative(name(ch, true));
                if (warnings.isEmpty()) {
                    return val;
                }
            } finally {
                // Reset so later warnings reach the generator again.
                warnings = null;
            }
        }
        offset = 0;
        int val = expr(false);
        // Unparsed text remains, e.g. "3 4" stops before "4".
        if (peekNonWhite() >= 0) {
            return warn(PropertyNLS.MultiplicityBadFormat, 5);
        }
        return checkNegative(val);
    }

    /**
     * Left-associative sums, so "8-3-2" gives 3; consumed tells the first primary to skip the '('
     * at offset.
     */
    int expr(boolean consumed) {
        int val = product(consumed);
        while (true) {
            switch (peekNonWhite()) {
                case '+':
                    val += product(true);
                    break;
                case '-':
                    val -= product(true);
                    break;
                default:
                     return val;
            }
        }
    }

    int name(int ch, boolean locked) {
        StringBuilder sb = new StringBuilder();
        List<String> names = new ArrayList<String>();
        while (true) {
            // End of input and ':' always end a segment, while operators and ')' end it only when
            // not locked. Embedded spaces are kept and then trimmed.
            if ((ch < 0) || ch == ':' || (!locked && (isOperator(ch) || ch == ')'))) {
                String name = sb.toString().trim();
                if (name.length() != 0) { // skip empty names
                    names.add(name);
                }
                // A single ':' ends the name, and "::" starts the next segment.
                if (ch != ':' || peek(1) != ':') {
                    break;
                }
                // Discard '::' which are used with nested classifiers.
                sb.setLength(0);
                // Skips the first ':'; peekNext below skips the second.
                consume();
            } else {
                sb.append((char) ch);
            }
            ch = peekNext();
        }
        int count = names.size();
        if (count == 0) {
            return warn(PropertyNLS.MultiplicityBadFormat, 5);
        }
        // The last segment is the member name; any earlier segments name a classifier looked up
        // from context, otherwise context itself is used.
        String name = names.remove(--count);
        Classifier clas = count == 0 ? context : generator.getTypeManager().findClassifier(
                names.toArray(new String[count]), context);
        if (clas == null) {
            return warn(PropertyNLS.MultiplicityBadClass);
        }
        Element member;
        String value;
        // Lookup order is attribute, then enumeration literal, then a constant of the owning node.
        Property feature = RTUtils.getAttribute(clas, name);
        if (feature != null) {
            member = feature;
            value = feature.getDefault();
        } else if (!((clas instanceof Enumeration) && ((member = RTUtils.getLiteral(
                (Enumeration) clas, name)) != null))) {
            Integer found = known.get(name);
            if (found == recursive) {
                found = warn(PropertyNLS.MultiplicityRecursive);
                known.put(name, found);
                return found.intValue();
            }
            Node node = generator.getOwningNode(context);
            String nodeValue = node != null ? node.getConstantValue(name) : null;
            if (nodeValue == null) {
                found = warn(NLS.bind(PropertyNLS.UnresolvedConstant, name));
                known.put(name, found);
                return found.intValue();
            }
            // Marked before the nested evaluation so that a constant referring back to itself hits
            // the sentinel.
            known
                    .put(name, (found = recursive));
            ConstantFolder folder = new ConstantFolder(nodeValue, context, element, generator, known);
            int retVal = folder.evaluate();
            known.put(name, found = Integer.valueOf(retVal));
            return retVal;
        } else {
            // member was assigned the literal inside the condition above.
            ValueSpecification valueSpec = ((EnumerationLiteral) member).getSpecification();
            value = valueSpec == null ? null : valueSpec.stringValue();
        }
        // A null entry means this attribute or literal has not been folded yet.
        Integer found = known.get(member);
        if (found == recursive) {
            found = warn(PropertyNLS.MultiplicityRecursive);
            known.put(member, found);
        } else if (found == null) {
            if (value == null) {
                found = warn(PropertyNLS.MultiplicityNoValue);
                // During the trial pass the warning is dropped, so caching its 0 would hide the
                // problem from the expression pass that follows.
                if (warnings == null) {
                    known.put(member, found);
                }
            } else {
                known.put(member, (found = recursive));
                // Uses clas and member so names in the default resolve from the owning classifier
                // and warnings attach to that member.
                ConstantFolder folder = new ConstantFolder(value, clas, member, generator, known);
                known.put(member, found = Integer.valueOf(folder.evaluate()));
            }
        }
        return found.intValue();
    }

    /**
     * Accumulates decimal digits: for "42", 0*10+4=4, then 4*10+2=42; values past int range wrap.
     */
    int number(int ch) {
        int val = 0;
        do {
            val = (val * 10) + Character.digit(ch, 10);
            ch = peekNext();
        } while (Character.isDigit(ch));
        return val;
    }

    int peek(int i) {
        i += offset;
        return i < length ? expression.charAt(i) : -1;
    }

    /**
     * Advances one character, then returns the new current character or -1.
     */
    int peekNext() {
        consume();
        return peek(0);
    }

    int peekNonWhite() {
        skipWhite();
        return peek(0);
    }

    /**
     * consumed skips the operator or '(' at offset first; unary signs recurse, so "--2" gives 2.
     */
    int primary(boolean consumed) {
        if (consumed) {
            consume();
        }
        int ch = peekNonWhite();
        if (ch == '-') { // we only do unary minus here.
            return -primary(true);
        }
        if (ch == '+') { // just ignore useless unary plus.
            return primary(true);
        }
        if (ch == '(') { // nested expression
            int val = expr(true);
            if (peekNonWhite() == ')') {
                // discard current ')'
                consume();
            } else {
                return warn(PropertyNLS.MultiplicityBadFormat, 5);
            }
            return val;
        }
        // Anything else is parsed as a name; at end of input that name has no segments and gives a
        // bad-format warning.
        return Character.isDigit(ch) ? number(ch) : name(ch, false);
    }

    int product(boolean consumed) {
        int val = primary(consumed);
        while (true) {
            switch (peekNonWhite()) {
                case '*':
                    val *= primary(true);
                    break;
                case '/': {
                    int temp = primary(true);
                    // A zero divisor leaves val unchanged, so "7/0" gives 7; the same holds for
                    // '%' below.
                    if (temp != 0) {
                        val /= temp;
                    }
                    break;
                }
                case '%': {
                    int temp = primary(true);
                    if (temp != 0) {
                        val %= temp;
                    }
                    break;
                }
                default:
                    return val;
            }
        }
    }

    void skipWhite() {
        while (offset < length && Character.isWhitespace(expression.charAt(offset))) {
            ++offset;
        }
    }

    /**
     * Returns 0 so callers can return its result as the value of a failed lookup.
     */
    int warn(String message) {
        if (warnings != null) {
            warnings.add(message);
        } else {
            generator.warning(element, message);
        }
        return 0;
    }

    /**
     * Same as warn above, but outside the trial pass it reports through the message list with the
     * given severity.
     */
    int warn(String message, int severity) {
        if (warnings != null) {
            warnings.add(message);
        } else {
            generator.getMessageList().report(severity, element, message);
        }
        return 0;
    }
}
