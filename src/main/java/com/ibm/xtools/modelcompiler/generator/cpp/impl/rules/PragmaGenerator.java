package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.ibm.xtools.cpp2.model.CPPConditionalDeclaration;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclarationAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalKind;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPPragma;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.uml2.uml.NamedElement;

public class PragmaGenerator {
    
    final CPPFactory factory;
    final List<CPPDeclaration> declarations;
    final String extension;
    final CPPGenerator generator;
    
    public PragmaGenerator(CPPGenerator generator, CPPSourceFile source) {
        this.generator = generator;
        // addConditional appends its blocks to this list from the source file.
        declarations = source.getDeclarations();
        extension = source.getHeaderExtension();
        factory = CPPFactory.eINSTANCE;
    }
    
    /**
     * Builds a conditional with a single alternate, marks it for either the header or the body,
     * appends it to the declarations, and returns the alternate's list so the caller can fill in
     * the guarded contents.
     */
    private List<CPPDeclaration> addConditional(CPPConditionalKind kind, String condition,
        boolean inHeader)
    {
        CPPConditionalDeclarationAlternate alt = factory.createCPPConditionalDeclarationAlternate();
        alt.setCondition(condition);
        alt.setKind(kind);
        CPPConditionalDeclaration conditional = factory.createCPPConditionalDeclaration();
        conditional.setInBody(! inHeader);
        conditional.setInHeader(inHeader);
        conditional.getAlternates().add(alt);
        declarations.add(conditional);
        return alt.getDeclarations();
    }

    private void addPragma(List<CPPDeclaration> pragmas, String directive, Path path) {
        CPPPragma pragma;
        pragmas.add(pragma = factory.createCPPPragma());
        // For example, directive "interface", path dir\Foo and extension "h" give: interface
        // "dir/Foo.h".
        pragma.setDirective(directive + " \"" + unixPath(path) + "." + extension + "\"");
    }

    /**
     * Only backslashes change: a\b\c becomes a/b/c, and other characters are kept.
     */
    static String unixPath(Path path) {
        String tmp = path.toString();
        return tmp.replace('\\', '/');
    }

    public void addPragmas(Node node, Path filePath, List<NamedElement> classes) {
        String condition = "defined( PRAGMA ) && ! defined( PRAGMA_IMPLEMENTED )";

        List<CPPDeclaration> pragmas = addConditional(CPPConditionalKind.IFDEF, "PRAGMA", true);
        addPragma(pragmas, "interface", filePath);
        pragmas = addConditional(CPPConditionalKind.IF, condition, false);
        addPragma(pragmas, "implementation", filePath);
        
        if (classes == null) {
            return;
        }
        
        
        for(NamedElement classElement : classes) {
            CppPropertyAccessor accessor = generator.newPropertyAccessor(classElement);
            String prop = accessor.getGeneralString("generateFile");            
                
            // skip elements whose generateFile is 'None' or 'Implementation'
            if (prop != null && ("None".equals(prop) || "Implementation".equals(prop))) {
                continue;
            }
                
            final Path sourcePath = generator.getSourcePath(node, classElement);
            addPragma(pragmas, "implementation", sourcePath);            
        }
    }
}
