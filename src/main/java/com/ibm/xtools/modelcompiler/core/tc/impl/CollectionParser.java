/*
 * Decodes and parses one serialized collection reference into a SourceInfo holding a header, a
 * meta type, display names, a collection type, item sizes and a list of Items. The constructor
 * decodes &lt;, &gt; and &quot; entities, and parse() runs the private steps once, in a fixed
 * order. Each step cuts what it reads off the front of ref, so every step sees only the text left
 * by the step before it. A step does nothing once wereErrors is set, and it then sets the flag
 * from its own check. The input looks like
 * "@5,3@Classa,bList,12,7<ELEM_START>@5,1@Classauri1,@5,1@Classburi2".
 */
package com.ibm.xtools.modelcompiler.core.tc.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CollectionParser {
	
	static final String DELIM = "@";
	static final String COMMA = ",";
	static final String ELEM_START = "<ELEM_START>";
	
	/**
	 * Growable int list whose capacity starts at 3 and doubles when full, so four adds grow it
	 * from 3 to 6.
	 */
	static class DynamicArray {

		static final int DefaultSize = 3;
		static final int ScaleFactor = 2;
	
		private int[] buff = new int[DefaultSize];
		private int len = 0;
		
		public void add(int i) {			
			if( len>= buff.length){
			    int[] tmp = new int[buff.length * ScaleFactor];
			    System.arraycopy(buff, 0, tmp, 0, buff.length);
			    buff = tmp;
			}
						
			buff[len++] = i;
		}
		
		/**
		 * Copies only the first len values, leaving out the spare capacity.
		 */
		public int[] getArray(){
			int[] result = new int[len];
			System.arraycopy(buff, 0, result, 0, len);
			return result;
		}

		public int size(){
			return len;
		}
		
		public void set(int index, int value){
			buff[index] = value;
		}
		
		public int get(int index){
			return buff[index];
		}
	}
		

	
	/**
	 * One collection entry; marker holds the meta type length and the display name length, and
	 * both stay -1 until a marker has been parsed.
	 */
	static class Item{

		public int[] marker = new int[]{-1, -1};		
		public String metaType; 	
		public String displayName;
		public String encodedItem;
		
		public String unparse(){
			if( metaType == null || displayName == null || encodedItem == null){
				return null;
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append(DELIM).append(metaType.length()).append(
				COMMA).append(displayName.length()).append(DELIM);
			
			sb.append(metaType).append(displayName).append(encodedItem);
			return sb.toString();
		}
		
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append("    prefix : "+Arrays.toString(marker)).append('\n');
			sb.append("    metaType : "+metaType).append('\n');
			sb.append("    displayName : "+ displayName).append('\n');
			sb.append("    ecodedItem : "+ encodedItem).append('\n');
			return sb.toString();
		}
	}
	
	
	/**
	 * displayNames and items are parallel lists matched by index, and removeItem and replace
	 * change both so they stay aligned.
	 */
	static class SourceInfo {
		
		public final int[] marker = new int[]{-1, -1};
		public String metaType; 		
		public final List<String> displayNames = new ArrayList<String>();;
		public String collectionType; 
		public final DynamicArray itemsSize = new DynamicArray();
		public final List<Item> items = new ArrayList<Item>();
		
		public void removeItem(int index){
			items.remove(index);
			displayNames.remove(index);
		}
		
		public void replace(int index, String uri, String displayName){
			Item item = items.get(index);
			item.displayName = displayName;
			item.encodedItem = uri;
			displayNames.set(index, displayName);
		}
		
		/**
		 * Returns the first item whose encodedItem equals uri, or -1; a null uri throws
		 * NullPointerException.
		 */
		public int indexOf(String uri){
			for( int index=0; index<items.size(); index++ ) {
				Item item = items.get(index);
				if( uri.equals(item.encodedItem)){
					return index;
				}
			}
			return -1;			
		}
		
		public boolean contains(String uri){
			int index = indexOf(uri);			
			return index >= 0 ? true : false;
		}
				
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append("Header : "+Arrays.toString(marker)).append('\n');
			sb.append("metaType : "+metaType).append('\n');
			sb.append("displaNames : ").append('\n');
			
			for (String displayName : displayNames) {
				sb.append("    "+ displayName).append('\n');
			}
			
			sb.append("collection type : "+ collectionType).append('\n');
			
			sb.append("Items : ").append('\n');
			for (Item item : items) {
				sb.append(item.toString());
			}
							
			return sb.toString();
		}
		
	}
	
	private boolean parsed;
	private boolean wereErrors;
	private SourceInfo sourceInfo;
	/**
	 * Holds the unconsumed remainder of the input, which each parse step shortens in turn.
	 */
	private String ref;
	

	static final Pattern MarkerPattern = Pattern.compile(DELIM + "(\\d+),(\\d+|=)"+ DELIM);
	static final Pattern NextMarkerPattern = Pattern.compile(COMMA + DELIM + "(\\d+)," +
			"(\\d+|=)" + DELIM);	
	/**
	 * Matches a digit run or the element start token; any text between the matches, such as
	 * commas, is skipped.
	 */
	static final Pattern ItemSizePattern = Pattern.compile("(\\d+|"+ELEM_START+")" );
		
	public CollectionParser(String ref){
		parsed = false;
		wereErrors = false;
		
		sourceInfo = new SourceInfo();	
		this.ref = decode(ref);		
		// Tests the raw argument: decode returns null only for null input.
		wereErrors = ref == null ? true : false;
	}
	
	/**
	 * Parses only once; later calls return the same, possibly partly filled, SourceInfo. Any
	 * Throwable, such as an out-of-range substring or a bad number, is recorded as an error.
	 */
	public SourceInfo parse(){
		if( ref == null || parsed) return sourceInfo;
		ref = ref.trim();
		
		try{
			doParse();
		}
		catch (Throwable e) {
			wereErrors = true;
		}
		finally{
			parsed = true;
		}		
		return sourceInfo;
	}
	
	public boolean wereErrors(){
		return wereErrors;
	}
	
	/**
	 * The order matters because each step depends on the offsets and remainder left by the one
	 * before it.
	 */
	private void doParse(){
		if( ref.length() == 0){
			wereErrors = true;
			return;
		}
		
		parseHeader();
		parseMetaType();
		parseDisplayNames();
		parseCollectionType();
		parseItemsSize();			
		parseItems();
	}
	
		
	private void parseItems(){
		if( wereErrors ) {
			return;
		}
		
		Matcher markerMatcher = MarkerPattern.matcher(ref);
		
		Item item = null;
		while( markerMatcher.find() ){
			if( item != null ){
				item.encodedItem = ref.substring(0, markerMatcher.start());
			}
			
			ref = ref.substring(markerMatcher.end());
			
			item = new Item();
			sourceInfo.items.add(item);
			
			item.marker[0] = parseInt(markerMatcher.group(1));
			item.marker[1] = parseInt(markerMatcher.group(2));
			
			item.metaType = ref.substring(0, item.marker[0]);
			ref = ref.substring(item.marker[0]);
			
			item.displayName = ref.substring(0, item.marker[1]);
			ref = ref.substring(item.marker[1]);	
			
			item.encodedItem = ref;
			markerMatcher = NextMarkerPattern.matcher(ref);
		}
		
		
		//check items parsed
		wereErrors = sourceInfo.items.isEmpty() || 
			sourceInfo.items.size() != sourceInfo.displayNames.size() ||
			sourceInfo.items.size() != sourceInfo.itemsSize.size();
		
	}
	
	/**
	 * In the example, "12,7<ELEM_START>" yields sizes [12, 7], and the remainder starts after the
	 * token; a missing token is an error.
	 */
	private void parseItemsSize(){
		if( wereErrors ){
			return;
		}
		
		Matcher m = ItemSizePattern.matcher(ref);
		
		boolean foundElemStart = false;
		while( m.find() ){
			String item = m.group();
			if( item.equals(ELEM_START)){
				ref = ref.substring(m.end());
				foundElemStart = true;
				break;
			}
			
			sourceInfo.itemsSize.add(parseInt(item));
		}
		
		wereErrors = sourceInfo.itemsSize.size() == 0 || !foundElemStart; 
	}
	
	/**
	 * The collection type must be non-empty and end before a comma, so a leading comma or no comma
	 * at all is an error.
	 */
	private void parseCollectionType(){
		if( wereErrors ){
			return;
		}
		
		int end = ref.indexOf(",");
		if( end >0 ){
			sourceInfo.collectionType = ref.substring(0, end);
			ref = ref.substring(end + ",".length());
		}		
		
		wereErrors = sourceInfo.collectionType == null || sourceInfo.collectionType.length() == 0;		
	}
	
	/**
	 * The header's second length picks the names, which are split on commas and trimmed; in the
	 * example "a,b" gives [a, b].
	 */
	private void parseDisplayNames(){
		if( wereErrors ){
			return;
		}
		
		final String displayNames = ref.substring(0, sourceInfo.marker[1]);
		ref = ref.substring(sourceInfo.marker[1]);
		
		for (String name : displayNames.split(COMMA)) {			
			sourceInfo.displayNames.add(name.trim());
		}
		
		wereErrors = sourceInfo.displayNames.isEmpty();
	}
	
	/**
	 * It is an error if nothing is left after the meta type.
	 */
	private void parseMetaType(){
		if( wereErrors ){
			return;
		}
		
		sourceInfo.metaType = ref.substring(0, sourceInfo.marker[0]);
		ref = ref.substring(sourceInfo.marker[0]);
		
		wereErrors = ref.length() == 0;
	}
	
	/**
	 * The marker must sit at position 0; if it does not, the markers stay -1 and the error is set.
	 */
	private void parseHeader(){
		if( wereErrors ){
			return;
		}
		
		Matcher m = MarkerPattern.matcher(ref);
		
		if( m.find() && m.start() == 0){
			sourceInfo.marker[0] = parseInt(m.group(1));
			sourceInfo.marker[1] = parseInt(m.group(2));
			
			ref = ref.substring(m.end());
		}		
		wereErrors = sourceInfo.marker[0] < 0 || sourceInfo.marker[1] < 0;		
	}
		
	static final Pattern decodePattern = Pattern.compile("&lt;|&gt;|&quot;");
	/**
	 * Returns the input unchanged when no entity is found; otherwise it copies the text between
	 * matches and puts each entity's character in its place.
	 */
	static String decode(String ref){
		if( ref == null ){
			return null;
		}
		
		Matcher m = decodePattern.matcher(ref);
		StringBuilder sb = new StringBuilder();
		int start = 0;
		while( m.find()){			
			sb.append(ref, start, m.start());
			switch (m.group()){
			case "&lt;" :
				sb.append('<');
				break;
			case "&gt;" :
				sb.append('>');
				break;
			case "&quot;" :
				sb.append('"');
				break;
			default :
				//We should never get here
				continue;			
			}			
			start = m.end();
		}
		
		if( start == 0 ){
			return ref;
		}
		sb.append(ref, start, ref.length());
		
		return sb.toString();
	}
	
	/**
	 * "=" stands for zero, and any other text goes to Integer.parseInt, which throws on
	 * non-digits.
	 */
	static int parseInt(String ref){
		if( "=".equals(ref)){
			return 0;
		}
		return Integer.parseInt(ref);
	}
	
}
