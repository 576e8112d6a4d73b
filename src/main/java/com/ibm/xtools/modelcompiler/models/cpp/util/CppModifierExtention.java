/*
 * Stores boolean C++ modifier flags on a CPPNode as an extension registered under the ID
 * Modifiers. The flags live in two EnumMaps: one for declaration modifiers and one for attribute
 * type descriptor options. Readers look the extension up through ExtensionHelper and report false
 * when it is absent or the flag was never set, so reading never changes the node. Writers create
 * the extension on first use and add it to the node's extension list. The enum constants' isSet
 * and setValue and the static per-flag helpers all reach the same maps.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.ibm.xtools.cpp2.model.CPPNode;

import java.util.EnumMap;
import java.util.Map;

public class CppModifierExtention implements ICPPModelExtension{
	
	public static final String ID="Modifiers";
	
	/**
	 * Each constant is a key in modMap. Deleted, Default and the two initializer styles have no
	 * static helper in this class, so they are read and written through isSet and setValue.
	 */
	public static enum Modifiers{
		Override ,ConstExpr,Inline,Final,Deleted, Default, Initializer_Equal, Initializer_Brace;
		
		
		public boolean isSet(CPPNode node) {
			CppModifierExtention ext=(CppModifierExtention) ExtensionHelper.getExtension(node, ID);
			// The map holds Boolean values boxed as Object, so the cast holds; a key that was
			// never put reads as false, the same as an explicit false.
			if(ext!=null)return (Boolean) ext.modMap.getOrDefault(this, false);
			return false;
		}
		
		public void setValue(CPPNode node, boolean value) {
			CppModifierExtention ext=(CppModifierExtention) ExtensionHelper.getExtension(node, ID);
			// The new extension must be added to the node, or the value would be stored in a
			// detached object and the next lookup would not find it.
			if(ext==null) {
				ext=new CppModifierExtention();
				node.getExtension().add(ext);
			}
			
			ext.modMap.put(this, value);
		}
	};
	
	/**
	 * These are keys of attribTypeDescriptorModMap, kept apart from Modifiers so the two groups of
	 * flags never share a slot.
	 */
	public static enum AttribTypeDescriptorModifiers{
		GenerateDescriptor, GenerateTypeModifier;
		
		public boolean isSet(CPPNode node) {
			CppModifierExtention ext=(CppModifierExtention) ExtensionHelper.getExtension(node, ID);
			if(ext!=null)return (Boolean) ext.attribTypeDescriptorModMap.getOrDefault(this, false);
			return false;
		}
		
		public void setValue(CPPNode node, boolean value) {
			CppModifierExtention ext=(CppModifierExtention) ExtensionHelper.getExtension(node, ID);
			if(ext==null) {
				ext=new CppModifierExtention();
				node.getExtension().add(ext);
			}
			
			ext.attribTypeDescriptorModMap.put(this, value);
		}
	};
	
	/**
	 * Values are typed Object, but every put in this class stores a boolean, and the Boolean casts
	 * in the readers depend on that.
	 */
	private Map <Modifiers, Object> modMap=new EnumMap<>(Modifiers.class);
	
	private Map <AttribTypeDescriptorModifiers, Object> attribTypeDescriptorModMap=new EnumMap<>(AttribTypeDescriptorModifiers.class);
	
	@Override
	public String getID() {
		return ID;
	}
	
	public static void setOverride(CPPNode node, boolean value) {
		CppModifierExtention ext=getExtension(node);
		ext.setOverride(value);
	}
	
	public static void setConstExpr(CPPNode node, boolean value) {
		CppModifierExtention ext=getExtension(node);
		ext.setConstExpr(value);
	}
	
	public static void setInline(CPPNode node, boolean value) {
		CppModifierExtention ext=getExtension(node);
		ext.setInline(value);
	}
	public static void setFinal(CPPNode node, boolean value) {
		CppModifierExtention ext=getExtension(node);
		ext.setFinal(value);
	}
	/**
	 * This find-or-create step is shared by the static setters and mirrors the enum setValue
	 * methods, so both write paths reach the same extension instance.
	 */
	private static CppModifierExtention getExtension(CPPNode node) {
		CppModifierExtention ext=(CppModifierExtention) ExtensionHelper.getExtension(node, ID);
		if(ext==null) {
			ext=new CppModifierExtention();
			node.getExtension().add(ext);
		}
		
		return ext;
	}
	private void setOverride(boolean value) {
		modMap.put(Modifiers.Override, value);
	}
	
	private boolean isOverriden() {
		return (Boolean) modMap.getOrDefault(Modifiers.Override, false);
	}
	
	private boolean isConstExpr() {
		return (Boolean) modMap.getOrDefault(Modifiers.ConstExpr, false);
	}
	
	private boolean isInline() {
		return (Boolean) modMap.getOrDefault(Modifiers.Inline, false);
	}
	private boolean isFinal() {
		return (Boolean) modMap.getOrDefault(Modifiers.Final, false);
	}
	
	/**
	 * Static readers never create an extension; with none attached, every flag reads as false.
	 */
	public static boolean isOverriden(CPPNode node) {
		CppModifierExtention ext=(CppModifierExtention) ExtensionHelper.getExtension(node, ID);
		return ext!=null?ext.isOverriden():false;
	}
	
	public static boolean isConstExpr(CPPNode node) {
		CppModifierExtention ext=(CppModifierExtention) ExtensionHelper.getExtension(node, ID);
		return ext!=null?ext.isConstExpr():false;
	}
	
	public static boolean isInline(CPPNode node) {
		CppModifierExtention ext=(CppModifierExtention) ExtensionHelper.getExtension(node, ID);
		return ext!=null?ext.isInline():false;
	}
	public static boolean isFinal(CPPNode node) {
		CppModifierExtention ext=(CppModifierExtention) ExtensionHelper.getExtension(node, ID);
		return ext!=null?ext.isFinal():false;
	}
	
	private void setConstExpr(boolean value) {
		modMap.put(Modifiers.ConstExpr, value);
	}
	
	private void setInline(boolean value) {
		modMap.put(Modifiers.Inline, value);
	}
	private void setFinal(boolean value) {
		modMap.put(Modifiers.Final, value);
	}
	
	private void setGenerateDescriptor(boolean value) {
		attribTypeDescriptorModMap.put(AttribTypeDescriptorModifiers.GenerateDescriptor, value);
	}
	private void setGenerateTypeModifier(boolean value) {
		attribTypeDescriptorModMap.put(AttribTypeDescriptorModifiers.GenerateTypeModifier, value);
	}
	
	
	
	public static boolean isGenerateDescriptor(CPPNode node) {
		CppModifierExtention ext=(CppModifierExtention) ExtensionHelper.getExtension(node, ID);
		
		return ext!=null?ext.isGenerateDescriptor():false;
	}
	
	public static boolean isGenerateTypeModifier(CPPNode node) {
		CppModifierExtention ext=(CppModifierExtention) ExtensionHelper.getExtension(node, ID);
		
		return ext!=null?ext.isGenerateTypeModifier():false;
	}
	
	private boolean isGenerateDescriptor() {
		return (Boolean) attribTypeDescriptorModMap.getOrDefault(AttribTypeDescriptorModifiers.GenerateDescriptor, false);
	}
	
	private boolean isGenerateTypeModifier() {
		return (Boolean) attribTypeDescriptorModMap.getOrDefault(AttribTypeDescriptorModifiers.GenerateTypeModifier, false);
	}
	public static void setGenerateDescriptor(CPPNode node, boolean value) {
		CppModifierExtention ext=getExtension(node);
		ext.setGenerateDescriptor(value);
	}
	public static void setGenerateTypeModifier(CPPNode node, boolean value) {
		CppModifierExtention ext=getExtension(node);
		ext.setGenerateTypeModifier(value);
	}

}
