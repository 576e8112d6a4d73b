package com.ibm.xtools.modelcompiler.generator.cpp.impl.validation;

import com.hcl.xtools.modelcompiler.common.messages.FileContext;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppNames;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public class NodeValidator {
    /**
     * Properties whose value should agree across the TCs of one list; a mismatch gives a warning,
     * not an error.
     */
    static final String[] SAME_VALUES = {
        "com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary"
    };

    /**
     * Properties that must be set; null, blank strings, empty arrays and empty collections are
     * reported as errors.
     */
    static final String[] NOT_EMPTY = {
        "com.ibm.xtools.umldt.rt.transform.cpp.TargetConfiguration",
        "com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary",
        "com.ibm.xtools.umldt.rt.transform.TargetConfigurationName",
        "com.ibm.xtools.umldt.rt.transform.cpp.UnitName"
    };

    /**
     * Names of properties that need unique values within a group of TCs.
     */
    static final String[] DISTINCT_VALUES = {
        "com.ibm.xtools.umldt.rt.transform.cpp.ExecutableName",
        "com.ibm.xtools.umldt.rt.transform.cpp.LibraryName",
    };

    /**
     * Filled once by the static initializer; properties not listed fall back to the text after the
     * last dot in name().
     */
    static final Map<String, String> displayNames = new HashMap<>();
    static {
        displayNames.put("com.ibm.xtools.umldt.rt.transform.cpp.TargetConfiguration", "TargetRTS configuration");
        displayNames.put("com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary", "Target services library");
        displayNames.put("com.ibm.xtools.umldt.rt.transform.TargetConfigurationName", "Target configuration name");
        displayNames.put("com.ibm.xtools.umldt.rt.transform.cpp.ExecutableName", "Executable name");
        displayNames.put("com.ibm.xtools.umldt.rt.transform.cpp.LibraryName", "Library name");
    }

    /**
     * Generator
     */
    final CPPGenerator generator;

    /**
     * Validator messages
     */
    final MessageList messages;

    public NodeValidator(CPPGenerator generator) {
        this.generator = generator;
        this.messages = generator.getMessageList();
    }

    /**
     * Validate nodes in the generator.
     */
    public void validate() {
        // Each root's list is validated separately, so compared values and shared output locations
        // never cross roots.
        for (int i = 0; i < generator.getRootCount(); ++i) {
            validateList(generator.getOrderedNodes(i));
        }
    }

    /**
     * Validate node list.
     * <p>
     * The TC's are validated in order. The list can be for the single capsule compilations or a single model list of TCs.
     *
     * @param orderedNodes the ordered list of TCs
     */
    public void validateList(List<Node> orderedNodes) {
        Map<String, Object>         values = new LinkedHashMap<>();
        Map<URI, List<Node>>        out2Nodes= new LinkedHashMap<>();
        AtomicInteger               sharedLocCounter = new AtomicInteger(0);

        // Iterates from the end, so the reference value for each SAME_VALUES property comes from
        // the last non-RT-component, non-external node.
        for (int i = orderedNodes.size() - 1; i >= 0; --i) {
            Node node = orderedNodes.get(i);
            // RT components are skipped entirely, including the output-location check.
            if (node.isRTComponent()) {
                continue;
            }
            // External TCs get only validateExternalTC, which does nothing here.
            if (node.isExternal()) {
                validateExternalTC(node);
            } else {
                for (String prop : NOT_EMPTY) {
                    notEmpty(prop, node);
                }
                for (String prop : SAME_VALUES) {
                    sameValue(prop, node, values);
                }
                validateOutput(node, out2Nodes, sharedLocCounter);
                validateCapsuleFactory(node);
            }
        }
        // Runs over the whole list, including RT components and external TCs.
        validateTopCapsule(orderedNodes);

        // Nonzero once any output location has more than one node.
        if (sharedLocCounter.get() > 0) {
            // Aggregate information about shared output locations
            out2Nodes.forEach((key, lst) -> {
                if (lst.size() <= 1) {
                    return;
                }
                StringJoiner joiner = new StringJoiner(", ");
                lst.forEach(n -> joiner.add(n.getNodeFile().toString()));
                // Reported on the last node of the list; node files appear in validation order,
                // which is the reverse of the list order.
                warning(orderedNodes.get(orderedNodes.size() - 1), "Transformation configurations { %s } share the same output location '%s'",
                        joiner.toString(), key);
            });
        }
    }

    protected void validateCapsuleFactory(Node node) {
        // Throws ClassCastException if the property holds a non-String value.
        String capsuleFactory = (String)node.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.CapsuleFactory", null);
        if (capsuleFactory != null && !capsuleFactory.isEmpty() && !generator.isNewCPPCodeGenStd()) {
            error(node, "Use of a capsule factory requires C++ 11 or later");
        }
    }

    /**
     * External TC validation.
     *
     * @param externalNode the TC to validate
     */
    protected void validateExternalTC(Node externalNode) {
    }

    /**
     * Validate that the top capsule of the last TC that has one is a legal C++ identifier.
     *
     * @param orderedNodes the ordered list of TCs
     */
    protected void validateTopCapsule(List<Node> orderedNodes) {
        for (int i = orderedNodes.size() - 1; i >= 0; --i) {
            Node node = orderedNodes.get(i);
            EObject topCapsule = node.getRoot().getTopCapsule();
            if (topCapsule != null) {
                if (!CppNames.isValidIdentifier(MCUtils.getName(topCapsule))) {
                    error(node, "Transformation Configuration requires Top Capsule with legal C++ name.");
                }
                // Only the last TC in the list that has a top capsule is checked.
                break;
            }
        }
    }

    /**
     * Make sure the target directory is set for non-external TCs.
     *
     * @param node Node to check for target directory
     * @return true - node has target directory or is an external node, false otherwise
     */
    protected boolean validateTarget(Node node) {
        if (node.isExternal()) {
            return true;
        }
        String value = (String)node.task.getProperty("CONTEXT_TARGET_CONTAINER");
        // A whitespace-only value counts as empty.
        if (value == null || value.trim().length() == 0) {
            FileContext fileContext = new FileContext(node.getNodeFile());
            messages.formatError(fileContext, "Target project cannot be empty");
            return false;
        }
        return true;
    }

    /**
     * Make sure the output path is set and record the nodes sharing an output location.
     *
     * @param node Node to check for output path
     * @param out2Nodes map of output location to nodes using it
     * @param sharedLocCounter counter of shared output locations
     */
    protected void validateOutput(Node node, Map<URI, List<Node>> out2Nodes, AtomicInteger sharedLocCounter) {
        if (node.task.getOutputURI() == null) {
            error(node, "Missing output path");
        } else {
            List<Node> lst = out2Nodes.computeIfAbsent(node.task.getOutputURI(), key -> new ArrayList<>());
            lst.add(node);
            // Counts each extra user of a location: three nodes sharing one URI add 2.
            if (lst.size() > 1) {
                sharedLocCounter.incrementAndGet();
            }
        }
    }

    protected String valueAsKey(String prop, Node node) {
        Object  value = node.task.getProperty(prop);
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Key form is prop#value; non-strings use String.valueOf.
        sb.append(prop).append('#');
        if (value instanceof String) {
            sb.append((String) value);
        } else {
            sb.append(String.valueOf(value));
        }
        return sb.toString();
    }

    protected void notEmpty(String prop, Node node) {
        Object value = node.task.getProperty(prop);
        boolean empty = false;
        if (value == null) {
            empty = true;
        } else if (value instanceof String) {
            empty = ((String) value).trim().length() == 0;
        } else if (value.getClass().isArray()) {
            empty = Array.getLength(value) == 0;
        } else if (value instanceof Collection) {
            // Values of any other type are never considered empty.
            empty = ((Collection<?>) value).isEmpty();
        }
        if (empty) {
            error(node, "Property '%s' cannot be empty", name(prop));
        }
    }

    protected void sameValue(String prop, Node node, Map<String, Object> values) {
        if (prop == null || node == null || Node.isRTComponent(node)) {
            return;
        }

        Object nodeVal = node.task.getProperty(prop);
        // Null and blank values are neither recorded nor compared.
        if (nodeVal == null) {
            return;
        } else if (nodeVal instanceof String) {
            String value = ((String)nodeVal).trim();
            if (value.isEmpty()) {
                return;
            }

            // For now normalization of only String values. Need to ensure the identity check is performed correctly for all value types.
            nodeVal = VarReplacer.normalize(value);
        }

        Object  val = values.get(prop);
        // The first recorded value is kept; later nodes are only compared against it.
        if (val == null) {
            values.put(prop, nodeVal);
        } else if (!nodeVal.equals(val)) {
            // Issued without a FileContext, unlike warning().
            messages.formatWarning("Prerequisite TC '%s' has different setting for '%s' = '%s' compared to the one in top TC '%s' : '%s'",
                    node.getNameForLog(generator), name(prop), nodeVal, node.getRoot().getNameForLog(generator), val);
        }
    }

    /**
     * Report an error for the node.
     *
     * @param node the node to report on
     * @param format the format string
     * @param args the format args
     */
    protected void error(Node node, String format, Object... args) {
        FileContext fileContext = new FileContext(node.getNodeFile());
        messages.formatError(fileContext, format, args);
    }

    /**
     * Report a warning for the node.
     *
     * @param node the node to report on
     * @param format the format string
     * @param args the format args
     */
    protected void warning(Node node, String format, Object... args) {
        FileContext fileContext = new FileContext(node.getNodeFile());
        messages.formatWarning(fileContext, format, args);
    }

    /**
     * display name
     *
     * @param property property alias or full name
     * @return human readable name
     */
    protected String name(String property) {
        String  name = displayNames.get(property);
        if (name == null) {
            int sep = property.lastIndexOf('.');
            // Without a dot, the whole property string is used.
            return sep >= 0 ? property.substring(sep + 1) : property;
        }
        return name;
    }
}
