/*
 * Marks whether generated code goes in the header, the body or both, and combines two such marks.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

public enum Locations{InHeader,InBody,InBoth;
	
	public boolean isInBody(){
		if(this!=InHeader) return true;
		return false;
	}
	
	public boolean isInHeader(){
		if(this!=InBody) return true;
		return false;
		
	}
	
	public Locations merge(Locations other){
		if(other ==null) return this;
		// ordinal+1 acts as bit flags, so InHeader 1 | InBody 2 gives 3, which is InBoth; a null
		// other keeps this.
		switch( this.ordinal()+1 | other.ordinal()+1){
		case 0x01:
			return InHeader;
		case 0x02:
			return InBody;
		default:
			return InBoth;
		}		 
	}
}
