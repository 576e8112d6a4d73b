/*
 * Stores C++ modifier flags on a CPPNode by attaching one CppModifierExtention to the node's
 * extension list and finding it again by ID through ExtensionHelper. Setters create and attach the
 * extension the first time a flag is written. Getters never create one and report false when the
 * node has none or the flag was never set. The Modifiers enum methods and the static per-flag
 * helpers read and write the same map, so either style sees values set by the other.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPNode;

import java.util.EnumMap;
import java.util.Map;

public class CppModifierExtention implements ICPPModelExtension {
	/**
	 * Key under which every lookup in this class finds the extension on a node.
	 */
	public static final String ID = "Modifiers"; 

	public static enum Modifiers {
		Override, ConstExpr, Inline, Final, Deleted, Default, Initializer_Equal, Initializer_Brace;
		public boolean isSet(CPPNode node) {
			CppModifierExtention ext =(CppModifierExtention)  ExtensionHelper.getExtension(node, ID);
			// Values are stored as Object and unboxed here; a flag that was never set yields the
			// false default.
			return (ext!=null)? (boolean) ext.modMap.getOrDefault(this, false):false;
		}
		
		public void setValue(CPPNode node, boolean value) {
			CppModifierExtention ext =(CppModifierExtention)  ExtensionHelper.getExtension(node, ID);
			if(ext==null) {
				ext = new CppModifierExtention();
				// Attached to the node so later lookups on the same node find this instance
				// instead of creating another.
				node.getExtension().add(ext);
			}
			ext.modMap.put(this, value);
		}
	}
	/**
	 * Per-node flag storage keyed by modifier; only flags that were explicitly set have an entry.
	 */
	private  Map<Modifiers,Object> modMap =  new EnumMap<Modifiers, Object>(Modifiers.class);
	
	@Override
	public String getID() {
		return ID;
	}
	
	public static void setOverride(CPPNode node, boolean value) {
		CppModifierExtention ext = getExtension(node);
		ext.setOverride(value);
	}
	
	public static void setConstExpr(CPPNode node, boolean value) {
		CppModifierExtention ext = getExtension(node);
		ext.setConstExpr(value);
	}
	
	public static void setInline(CPPNode node, boolean value) {
		CppModifierExtention ext = getExtension(node);
		ext.setInline(value);
	}
	
	public static void setFinal(CPPNode node, boolean value) {
		CppModifierExtention ext = getExtension(node);
		ext.setFinal(value);
	}

	
	/**
	 * Creates and attaches the extension on first use, as Modifiers.setValue does, so the static
	 * setters never work on null.
	 */
	private static CppModifierExtention getExtension(CPPNode node) {
		CppModifierExtention ext = (CppModifierExtention) ExtensionHelper.getExtension(node, ID);
		if( ext == null) {
			ext = new CppModifierExtention();
			node.getExtension().add(ext);
		}
		return ext;
	}
	private void  setOverride(boolean value) {
		modMap.put(Modifiers.Override, value);
	}
	
	private boolean isOverriden() {
		return (boolean) modMap.getOrDefault(Modifiers.Override, false);
	}
	private boolean isConstExpr() {
		return (boolean) modMap.getOrDefault(Modifiers.ConstExpr, false);
	}
	private boolean isInline() {
		return (boolean) modMap.getOrDefault(Modifiers.Inline, false);
	}
	
	private boolean isFinal() {
		return (boolean) modMap.getOrDefault(Modifiers.Final, false);
	}	
	/**
	 * Returns false without attaching anything when the node has no extension.
	 */
	public static boolean isOverriden(CPPNode node) {
		CppModifierExtention ext =(CppModifierExtention)  ExtensionHelper.getExtension(node, ID);
		return (ext!=null)? ext.isOverriden():false;
	}

	public static boolean isConstExpr(CPPNode node) {
		CppModifierExtention ext =(CppModifierExtention)  ExtensionHelper.getExtension(node, ID);
		return (ext!=null)? ext.isConstExpr():false;
	}
	public static boolean isInline(CPPNode node) {
		CppModifierExtention ext =(CppModifierExtention)  ExtensionHelper.getExtension(node, ID);
		return (ext!=null)? ext.isInline():false;
	}
	
	public static boolean isFinal(CPPNode node) {
		CppModifierExtention ext =(CppModifierExtention)  ExtensionHelper.getExtension(node, ID);
		return (ext!=null)? ext.isFinal():false;
	}



	private void  setConstExpr(boolean value) {
		modMap.put(Modifiers.ConstExpr, value);
	}
	private void  setInline(boolean value) {
		modMap.put(Modifiers.Inline, value);
	}
	private void  setFinal(boolean value) {
		modMap.put(Modifiers.Final, value);
	}


}
