/*
 * Registers the UML metamodel under the key "uml", then passes all arguments unchanged to the
 * model compiler driver.
 */
package com.hcl.xtools.modelcompiler.rtist.main;

import com.hcl.xtools.modelcompiler.common.metamodel.MMUtils;
import com.hcl.xtools.modelcompiler.rtist.metamodel.MetaModelUML;
import com.ibm.xtools.modelcompiler.driver.ModelCompiler;

public class MCRTist {

    public static void main(String[] args) {
        MMUtils.registerMM("uml", new MetaModelUML());
        ModelCompiler.main(args);
    }
}
