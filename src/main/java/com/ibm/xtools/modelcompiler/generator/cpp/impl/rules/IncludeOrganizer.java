/*
 * Collects the include directives and forward declarations needed by one generated C++ file,
 * merges repeated requests, and emits them once in finalizeSource. Requests for model elements are
 * kept in a name-ordered map of ElementEntry bit sets, which record which kind of declaration each
 * element needs in the header and in the body. Node includes are kept by file name with merged
 * locations, and body-priority elements are kept in a list. finalizeSource must run last: it
 * builds the declarations, reports dependencies to the source dependency collector when one
 * exists, and places them with the context's prefaces before the root declarations and the endings
 * after them.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPForwardDeclaration;
import com.ibm.xtools.cpp2.model.CPPInclude;
import com.ibm.xtools.cpp2.model.CPPUserDefinedType;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.ISourceDepCollector;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CppTransformNLS;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppNames;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.eclipse.emf.ecore.EObject;

/**
 * Organizes the include directives within a C++ source/header file. Since the includes must all go
 * in the source/header file, we use this class to collect them and merge duplicates from the time
 * they are first asked for until the file is completed.
 * 
 */
@SuppressWarnings("boxing")
public final class IncludeOrganizer {

	/**
	 * Per-element request record. The low four bits hold the kinds needed in the body, and the
	 * same kinds shifted left by four hold those needed in the header, so an Include in both files
	 * is 0x88.
	 */
	static final class ElementEntry {
		public static final int FwCapsule = 1;
		public static final int FwClass = 1 << 1;
		public static final int FwRTType = 1 << 2;
		public static final int Include = 1 << 3;
		static final int FwBits = FwCapsule | FwClass | FwRTType;
		static final int BodyShift = 0;
		static final int HeaderShift = 4;
		int bits;

		List<String> documentation = new ArrayList<String>();
		CPPGenerator generator;

		public static void addOrMerge(CPPGenerator g, Map<EObject, ElementEntry> elements, EObject element, int bit, Locations loc) {
			addOrMerge(g, elements, element, bit, loc, null);
		}

		/**
		 * Check whether the name of the UML named element is a valid C++
		 * identifier.
		 * @param element
		 * @return true if the name of the element is a valid C++ identifier.
		 */
		public static boolean hasLegalName(EObject element) {
			String name = MCUtils.getName(element);
			return CppNames.isValidIdentifier(name);
		}
		
		/**
		 * Elements whose name is not a valid C++ identifier are reported as errors and never
		 * recorded. The bit is placed in the body nibble, the header nibble, or both, according to
		 * loc. A first request is stored as is, and later ones go through merge.
		 */
		public static void addOrMerge(CPPGenerator g, Map<EObject, ElementEntry> elements, EObject element, int bit, Locations loc, String doc) {
			if(!hasLegalName(element) ) {
				g.error(element, CppTransformNLS.BadName);	
				return;
			}
			
			int bits = 0;
			if(loc.isInBody())
				bits |= (bit << BodyShift);
			if(loc.isInHeader())
				bits |= (bit << HeaderShift);
			ElementEntry entry = elements.get(element);
			if( entry == null ) {
				elements.put(element, new ElementEntry(bits, doc, g));
			} else {
				entry.merge(bits, doc);
			}
		}

		boolean hasContent(String text){
			if (text != null && text.length() >0) {
				return true;
			}
			return false;
		}
		
		ElementEntry(int bits, String doc, CPPGenerator g){
			this.bits = bits;
			this.generator = g;
			if (hasContent(doc)){
				documentation.add(doc);
			}
		}

		/**
		 * Every forward kind present in either file adds its declaration. If several kinds are
		 * set, all are added but only the last one is reported to the collector. The reported
		 * location comes from the flags left on the declaration after setInFiles.
		 */
		public void addForwards(List<CPPDeclaration> declarations, EObject element, IncludeOrganizer organizer) {
			CPPDeclaration forward = null;
			if( (bits & (FwCapsule | FwCapsule << HeaderShift)) != 0 )
				forward = addFwCapsule(declarations, element);
			if( (bits & (FwClass | FwClass << HeaderShift)) != 0 )
				forward = addFwClass(declarations, element);
			if( (bits & (FwRTType | FwRTType << HeaderShift)) != 0 )
				forward = addFwRTType(declarations, element);
			if( null != forward && organizer.collector != null ) {
				// report a forward reference to the collector
				Locations loc = (forward.isInHeader() && forward.isInBody()) ? Locations.InBoth :
					forward.isInHeader() ? Locations.InHeader : Locations.InBody;
				// One forward reference is reported for each root declaration whose source is a
				// named element.
				organizer.context.getRootDeclarations().forEach(decl -> {
					EObject eObject = SourceElement.getSourceEObject(decl);
					if( MCUtils.isNamedElement(eObject) ) 
						organizer.collector.addForward(eObject, element, loc);
				});
			}
		}

		/**
		 * A capsule forward is an extern variable of the framework's actor-class type. For
		 * elements of the ART model, its name gets the "RTType_" prefix.
		 */
		CPPDeclaration addFwCapsule(List<CPPDeclaration> declarations, EObject element) {
			CPPVariable var = CPPFactory.eINSTANCE.createCPPVariable();
			var.setExtern(true);
			setInFiles(var, FwCapsule);
			String name = MCUtils.getName(element);
			if( ArtModelCompilerUtil.isArtModel(element) )
				name = "RTType_"+name;
			var.setName(name);
			var.setType(generator.getFramework().RTActorClass);
			declarations.add(var);
			return var;
		}

		/**
		 * Only composite and enum types known to the type manager can be forward declared. For any
		 * other type nothing is added and null is returned, so no forward is reported.
		 */
		CPPDeclaration addFwClass(List<CPPDeclaration> declarations, EObject type) {
			CPPDataType cpptype = generator.getTypeManager().findType(type);
			CPPUserDefinedType udt = null;
			if( cpptype instanceof CPPCompositeType )
				udt = (CPPCompositeType) cpptype;
			else if (cpptype instanceof CPPEnum )
				udt = (CPPEnum) cpptype;
			else
				return null;
			CPPForwardDeclaration fwd = CPPFactory.eINSTANCE.createCPPForwardDeclaration();
			
			setInFiles(fwd, FwClass);
			
			fwd.setType(udt);
			declarations.add(fwd);
			return fwd;
		}

		CPPDeclaration addFwRTType(List<CPPDeclaration> declarations, EObject element) {
			CPPVariable var = CPPFactory.eINSTANCE.createCPPVariable();
			var.setExtern(true);
			setInFiles(var, FwRTType);
			var.setName("RTType_"+MCUtils.getName(element));
			var.setType(generator.getFramework().RTObject_class);
			declarations.add(var);
			return var;
		}

		/**
		 * Produces nothing when neither file requested the include, when the generate-file kind is
		 * 0 or 2, or when no include path is known. All documentation strings collected for the
		 * element are attached to the include.
		 */
		public void addInclude(List<CPPDeclaration> declarations, EObject element, IncludeOrganizer organizer) {
			if( (bits & (Include << HeaderShift | Include << BodyShift)) == 0 )
				return;
			
			int fileGenKind = generator.getGenerateFileKind(element); 
			if( fileGenKind == 0 || fileGenKind == 2 )
				return;		// no need to add an include for these cases
			
			String filename = generator.getIncludePathFor(element);
			if( filename == null )
				return;
			CPPInclude include = CPPFactory.eINSTANCE.createCPPInclude();
			include.setFilename(filename);
			setInFiles(include, Include);
			include.setQuoted(false);
			generator.setDocumentation(include, documentation);
			declarations.add(include);
			if( null != organizer.collector ) {
				// report a dependency to the collector
				Locations loc = (include.isInHeader() && include.isInBody()) ? Locations.InBoth :
					include.isInHeader() ? Locations.InHeader : Locations.InBody;
				organizer.context.getRootDeclarations().forEach(decl -> {
					EObject eObject = SourceElement.getSourceEObject(decl);
					if( MCUtils.isNamedElement(eObject) ) 
						organizer.collector.addDependency(eObject, element, loc);
				});
			}
		}

		/**
		 * Combines the new bits and drops requests that are already covered. A header request
		 * makes the same body request redundant, and an include in a file makes that file's
		 * forward declarations redundant. Example: header Include 0x80 plus body Include 0x08
		 * gives b = 0x88 and total = 0x08 | 0x07 | 0x70 = 0x7F, so only 0x80 remains. The first
		 * request, stored by the constructor, is not pruned.
		 */
		void merge(int addBits, String doc) {
			int b = bits;
			b |= addBits;
			int total = b >>> 4;
			b |= total;
			if( (b & Include) != 0 )
				total |= (FwBits);
			if( (b & (Include << HeaderShift)) != 0 )
				total |= (FwBits << HeaderShift);
			b &= ~total;
			bits = b;

			//merge doc
			if (hasContent(doc)) {
				documentation.add(doc);
			}

		}

		/**
		 * Clears the in-body or in-header flag of decl when this entry does not request that kind
		 * in that file. Flags for requested files are left as they are.
		 */
		void setInFiles(CPPDeclaration decl, int type) {
			if( ((bits >> BodyShift) & type) == 0) {
				decl.setInBody(false);
			}
			if( ((bits >> HeaderShift) & type) == 0) {
				decl.setInHeader(false);
			}
		}
	}

	final CPPContext context;
	final ISourceDepCollector collector;
	/**
	 * Ordered by MCUtils.compareByName, which fixes the output order of element includes and
	 * forwards.
	 */
	final Map<EObject, ElementEntry> elements;
	/**
	 * The same element may appear more than once. In finalizeSource, later copies find no map
	 * entry and are skipped.
	 */
	final List<EObject> priorityElements;
	/**
	 * Insertion-ordered map from include path to the files the include goes into.
	 */
	final Map<String, Locations> nodeIncludes;

	/**
	 * Null or empty source lists are skipped.
	 */
	static <E> void addAllTo(List<E> src, List<E> dst) {
		if( null != src && ! src.isEmpty() )
			dst.addAll(src);
	}
	
	public IncludeOrganizer(CPPContext context) {
		this.context = context;
		elements = new TreeMap<EObject, ElementEntry>(MCUtils.compareByName);
		nodeIncludes = new LinkedHashMap<String, Locations>();
		priorityElements = new ArrayList<EObject>();
		collector = context.generator.getSourceDepCollector();
	}

	public void addFwCapsule(EObject capsule, Locations locations) {
		ElementEntry.addOrMerge(context.generator, elements, capsule, ElementEntry.FwCapsule, locations);
	}

	public void addFwClass(EObject classifier, Locations locations) {
		ElementEntry.addOrMerge(context.generator, elements, classifier, ElementEntry.FwClass, locations);
	}
	
	public void addFwRTType(EObject classifier, Locations locations) {
		ElementEntry.addOrMerge(context.generator, elements, classifier, ElementEntry.FwRTType, locations);
	}

	public void addInclude(EObject element, Locations locations, String doc) {
		// Includes target the top-level element. Primitive and predefined elements get none, and
		// an element owned by a node is included only when that node generates class inclusions.
		element = MCUtils.topLevelElement(element);
		if( MCUtils.isPrimitiveType(element) || MCUtils.isPredefinedElement(element) )
			return;		// no include for these
		Node node = context.generator.getOwningNode(element);
		if( node == null || context.generator.getGenerateClassInclusions(node))
			ElementEntry.addOrMerge(context.generator, elements, element, ElementEntry.Include, locations, doc);
	}

	public void addInclude(EObject element, Locations locations) {
		addInclude(element, locations, null);
	}
	
	public void addInclude(Node node, Locations locations) {
		// Runtime component includes are skipped when the current node targets the standalone
		// environment. Repeated requests for the same path merge their locations.
		if( node.isRTComponent() && context.node != null && context.node.isEnvironment(CppEnvironment.Standalone) )
			return;
		String filename = context.generator.getIncludePathFor(node);
		if( filename == null )
			return;
		Locations oldLoc = nodeIncludes.get(filename);
		if( oldLoc != null )
			locations = locations.merge(oldLoc);
		nodeIncludes.put(filename, locations);
	}
	
	/**
	 * Add an include with the highest priority, for including a class or type in the body before
	 * other includes which are added with addInclude(). Any previous adds will be discarded in
	 * favor of this one.
	 * 
	 * @param element
	 */
	public void addIncludeOnlyInBody(EObject element) {
		element = MCUtils.topLevelElement(element);
		if( MCUtils.isPrimitiveType(element) )
			return;		// no include for these
		Node node = context.generator.getOwningNode(element);
		if( node == null || context.generator.getGenerateClassInclusions(node)) {
			// Removing the entry first discards earlier header or forward requests, so the new
			// entry is a plain body Include.
			elements.remove(element);
			priorityElements.add(element);
			ElementEntry.addOrMerge(context.generator, elements, element, ElementEntry.Include, Locations.InBody);
		}
	}
	
	public void addIncludeOnlyInBody(Node node) {
		String filename = context.generator.getIncludePathFor(node);
		if( filename == null )
			return;
		// Overwrites any earlier location for this path with body only.
		nodeIncludes.put(filename, Locations.InBody);
	}
	
	/**
	 * Disperse the inclusion directives into the top-level declaration.
	 */

	public void finalizeSource() {
		CPPFactory factory = CPPFactory.eINSTANCE;
		List<CPPDeclaration> output = new ArrayList<CPPDeclaration>();
		
		// Node includes come first, in the order they were added. Each is also reported as a
		// dependency of the current task when a collector exists.
		for( Iterator<Entry<String, Locations> > itr = nodeIncludes.entrySet().iterator(); itr.hasNext(); ) {
			Entry<String, Locations> nie = itr.next();
			String filename = nie.getKey();
			Locations loc = nie.getValue();
			CPPInclude inc = factory.createCPPInclude();
			inc.setFilename(filename);
			inc.setInBody(loc.isInBody());
			inc.setInHeader(loc.isInHeader());
			inc.setQuoted(false);
			output.add(inc);
			if( null != collector )
				collector.addTCDependency(context.node.task.getId(), filename, loc);
		}
		// Priority elements are removed from the map, so their include is emitted only once, ahead
		// of other element includes, and they get no forward declarations.
		for( EObject element : priorityElements ) {
			ElementEntry e = elements.remove(element);
			if( null != e )
				e.addInclude(output, element, this);
		}
		// All remaining element includes are emitted before any forward declaration.
		for( Iterator<Entry<EObject, ElementEntry> > itr = elements.entrySet().iterator(); itr.hasNext(); ) {
			Entry<EObject, ElementEntry> e = itr.next();
			EObject element = e.getKey();
			ElementEntry ee = e.getValue();
			ee.addInclude(output, element, this);
		}
		for( Iterator<Entry<EObject, ElementEntry> > itr = elements.entrySet().iterator(); itr.hasNext(); ) {
			Entry<EObject, ElementEntry> e = itr.next();
			EObject element = e.getKey();
			ElementEntry ee = e.getValue();
			ee.addForwards(output, element, this);
		}

		// Emit the header and implementation prefaces and the header preamble
		
		addAllTo(context.getHeaderPreface(), output);
		addAllTo(context.getImplementationPreface(), output);
		addAllTo(context.getHeaderPreamble(), output);
		
		// The collected declarations and prefaces go before the root in one batch, which is
		// skipped when empty. The endings below are added after the root regardless.
		if (!output.isEmpty()) {
			context.addBeforeRoot(output);
		}

		// Add any header or implementation endings which have accumulated

		context.addAfterRoot(context.getHeaderEnding());
		context.addAfterRoot(context.getImplementationEnding());
	}
}
