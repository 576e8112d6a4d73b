/*
 * Holds the state shared while one C++ source file is generated from a source node: the target
 * file, the node currently being built, an include organizer and six declaration lists for
 * preamble, prefaces, endings and root declarations. A root context is made by create(Node,
 * CPPGenerator, CPPSourceFile) with fresh lists, and nested contexts are derived from it through
 * create(CPPContext, CPPNode) or forceCreate. Derived contexts copy the list references rather
 * than the lists, so a declaration added through any context in the chain lands in the same lists.
 * Root declarations are added both to their own list and to the file's declarations, which anchors
 * later addBeforeRoot insertions.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.hcl.xtools.modelcompiler.common.cpp.ICPPContext;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPUserDeclaration;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains both context for the generation operation and the {@link CPPNode} result of that
 * operation.
 */
public final class CPPContext implements ICPPContext
{
   /**
    * source node
    */
   public final Node node;

   /**
    * containing source file
    */
   public final CPPSourceFile file;

   /**
    * node being constructed
    */
   public final CPPNode cppNode;
   
   /**
    * Include organizer.
    */
   public final IncludeOrganizer organizer;
   
   /**
    * list of preface declarations (normally code bodies)
    */
   private List<CPPDeclaration> headerPreface;
   
   /**
    * list of preface declaration (normally code before headers)
    */
   private List<CPPDeclaration> headerPreamble;
   
   
   /**
    * list of ending declarations (normally code bodies)
    */
   private List<CPPDeclaration> headerEnding;
   
   /**
    * list of preface declarations for implementation 
    */
   private List<CPPDeclaration> implPreface;

   /**
    * list of ending declaration for implementation 
    */
   private List<CPPDeclaration> implEnding;

   /**
    * list of root declaration (e.g., class, union, etc.)
    */
   private List<CPPDeclaration> rootDeclarations;
   
   /**
    * Parent context
    */
   final CPPContext parent;
   
   /**
    * Shared unchanged by every context derived from the same root.
    */
   final CPPGenerator generator;
   
   /**
    * Private constructor used to derive a context for a nested node;
    * shares the declaration lists of the given context
    */
   private CPPContext(CPPContext context, CPPNode newNode)
   {
      this.node = context.node;
      this.file = context.file;
      this.cppNode = newNode;
      this.organizer = context.organizer;
      // These assignments copy references, not contents, so adds made through this nested context
      // are visible from the parent and every sibling.
      this.headerPreface = context.headerPreface;
      this.headerEnding  = context.headerEnding;
      this.implPreface = context.implPreface;
      this.implEnding = context.implEnding;
      this.rootDeclarations = context.rootDeclarations;
      this.headerPreamble = context.headerPreamble;
      // Links back to the context this one was derived from, so isRoot is false for every derived
      // context.
      this.parent = context;
      this.generator = context.generator;
   }
   
   /**
    * initial context constructor
    */
   private CPPContext(Node node, CPPGenerator generator, CPPSourceFile file)
   {
      this.node = node;
      // The root context's node under construction is the file itself, so create(root, file) later
      // returns the root instead of a new context.
      this.cppNode = file;
      this.file = file;
      this.generator = generator;
      this.parent = null;
      this.headerPreface = new ArrayList<CPPDeclaration>();
      this.headerEnding = new ArrayList<CPPDeclaration>();
      this.implPreface = new ArrayList<CPPDeclaration>();
      this.implEnding = new ArrayList<CPPDeclaration>();
      this.rootDeclarations = new ArrayList<CPPDeclaration>();
      this.headerPreamble = new ArrayList<CPPDeclaration>();
      // Created after every other field is assigned, so the organizer receives a context whose
      // lists and file are already set.
      this.organizer = new IncludeOrganizer(this);
   }
   
   /**
    * @return total preface size of all types.
    */
   public int getTotalPrefaceSize()
   {
      // Sums header preface, header preamble and implementation preface; the two ending lists are
      // not counted. Example: 2 header preface, 1 preamble and 0 implementation preface entries
      // give 3.
      return headerPreface.size() + headerPreamble.size() + implPreface.size();
   }
   
   public List<CPPDeclaration> getHeaderPreface()
   {
      return headerPreface;
   }
   
   public List<CPPDeclaration> getHeaderPreamble()
   {
      return headerPreamble;
   }
   
   public List<CPPDeclaration> getHeaderEnding()
   {
      return headerEnding;
   }
   
   public List<CPPDeclaration> getImplementationPreface()
   {
      return implPreface;
   }
   
   public List<CPPDeclaration> getImplementationEnding()
   {
      return implEnding;
   }
 
   /**
    * The declaration always goes into the header preface list, whatever location is passed; the
    * location only goes to the created declaration. If newUserDecl returns null, nothing is
    * recorded.
    */
   public void addPreface(String code, Locations location, Node src) {
	   CPPDeclaration decl = CppModelUtil.newUserDecl(code, CPPVisibility.PUBLIC, location);
	   if (decl != null) {
		   decl.setSourceElement(src);
		   headerPreface.add(decl);
	   }
   }
   
   public CPPDeclaration addRootDeclaration(CPPDeclaration root)
   {
      if (root != null)
      {
         // The declaration is recorded as a root and also appended to the end of the file's
         // declarations; a null argument is ignored and returned as is.
         rootDeclarations.add(root);
         file.getDeclarations().add(root);
      }
      return root;
   }
   
   public boolean hasPreface()
   {
      // Only the header and implementation prefaces are checked; the preamble list does not count.
      if (headerPreface.isEmpty() && implPreface.isEmpty())
         return false;
      return true;
   }
   
   public boolean hasEnding()
   {
      if (headerEnding.isEmpty() && implEnding.isEmpty())
         return false;
      return true;
   }
   
   public CPPDeclaration addPreamble(CPPDeclaration decl)
   {
      if (decl != null)
         headerPreamble.add(decl);
      return decl;
   }
   
   public CPPUserDeclaration addHeaderOrEnding(String code, SourceElement.RegionKind kind)
   {
      // Null code returns null before any list is touched.
      if (code == null)
         return null;
      CPPUserDeclaration decl = null;
      // Header kinds create the declaration with Locations.InHeader and implementation kinds with
      // Locations.InBody; any other kind returns null and adds nothing.
      switch (kind) {
      case HEADER_ENDING:
         headerEnding.add(decl = CppModelUtil.newUserDecl(code, CPPVisibility.PUBLIC, Locations.InHeader));
         break;
      case HEADER_PREFACE:
         headerPreface.add(decl = CppModelUtil.newUserDecl(code, CPPVisibility.PUBLIC, Locations.InHeader));
         break;
      case IMPLEMENTATION_ENDING:
         implEnding.add(decl = CppModelUtil.newUserDecl(code, CPPVisibility.PUBLIC, Locations.InBody));
         break;
      case IMPLEMENTATION_PREFACE:
         implPreface.add(decl = CppModelUtil.newUserDecl(code, CPPVisibility.PUBLIC, Locations.InBody));
         break;
         default:
            return null;
      }
      
      return decl;
   }
   
   public void addBeforeRoot(List<CPPDeclaration> decls)
   {
      if (decls == null || decls.isEmpty())
         return;

      // With no root yet, the declarations are appended to the file and recorded as roots, so a
      // later call inserts ahead of them.
      if (rootDeclarations.isEmpty())
      {
         rootDeclarations.addAll(decls);
         file.getDeclarations().addAll(decls);
      }
      else
      {
         // Inserts at the file position of the first root. Example: file [A, R1, R2] with R1 first
         // root, adding [X, Y] gives [A, X, Y, R1, R2].
         CPPDeclaration first = rootDeclarations.get(0);
         int index = file.getDeclarations().indexOf(first);
         file.getDeclarations().addAll(index, decls);
      }
   }
   
   public void addAfterRoot(List<CPPDeclaration> decls)
   {
      // Appends to the end of the file only; these declarations are not recorded as roots.
      file.getDeclarations().addAll(decls);
   }
   
   public List<CPPDeclaration> getRootDeclarations()
   {
      return rootDeclarations;
   }
   
   public boolean isRoot()
   {
      // Only the initial constructor leaves parent null.
      if (parent == null)
         return true;
      return false;
   }
   
   public CPPContext getParent()
   {
      return parent;
   }
   
   public CPPGenerator getGenerator()
   {
      return generator;
   }
   
   public static CPPContext create(Node node, CPPGenerator generator, CPPSourceFile file)
   {
      return new CPPContext(node, generator, file);
   }
   
   public static CPPContext forceCreate(CPPContext context, CPPNode cppNode)
   {
      // Always builds a new derived context, even when cppNode is already the parent's node.
      return new CPPContext(context, cppNode);
   }
   
   public static CPPContext create(CPPContext parent, CPPNode child)
   {
      // When the child is the parent's own node, the parent itself is returned, so no extra level
      // is added and the result's getParent is not the passed parent.
      CPPContext result = (child == parent.cppNode) ? parent : new CPPContext(parent, child);   
      return result;
   }
   
   @Override
   public String toString()
   {
      StringBuilder builder = new StringBuilder();
      builder.append("CPPContext: { ");
      builder.append("file=").append(file.getName());
      builder.append(" ");
      // Shows the EMF class name of the node being built, not its content.
      builder.append("node=").append(cppNode.eClass().getName());
      builder.append(" }");

      return builder.toString();
   }
}
