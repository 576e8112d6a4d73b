/*
 * Lists the make tools the build can drive, each with its command name and whether it tracks
 * dependencies itself, and decodes a stored setting into one of them. Stored codes 0 to 4 pick a
 * tool; any other value, including null, falls back to nmake on Windows and Unix make elsewhere.
 */
package com.ibm.xtools.modelcompiler.core.tc;

import com.hcl.xtools.modelcompiler.common.utils.Env;

public enum MakeType
{
	/**
	 * The two ClearCase tools are the only ones with autoDepend set, and GNU_make and Unix_make
	 * share the command make.
	 */
	ClearCase_clearmake ("clearmake", true),
	ClearCase_omake ("omake", true),
	GNU_make ("make", false),
	MS_nmake ("nmake", false),
	Unix_make ("make", false)
	;
	
	/**
	 * Both defaults lie outside the codes 0 to 4, so isDefault reports true for them and
	 * decodeType maps them to the platform fallback.
	 */
	public static final Integer RSARTECompilationDefault = 5;
	public static final Integer RoseRTCompilationDefault = 100;
	
	public static MakeType decodeType (Object obj)
	{
		if (obj instanceof MakeType)
			return (MakeType) obj;
		
		if (obj instanceof Integer)
		{
			// Codes do not follow declaration order: 0 is MS_nmake although MS_nmake has ordinal
			// 3, so stored numbers must be mapped through this switch, not through ordinal.
			switch (((Integer) obj).intValue())
			{
				case 0 : return MS_nmake;
				case 1 : return Unix_make;
				case 2 : return GNU_make;
				case 3 : return ClearCase_clearmake;
				case 4 : return ClearCase_omake;
			}
		}
			
		return Env.IS_WIN ? MS_nmake : Unix_make;
	}
    
    /**
     * True for every index except 0 to 4, the same codes decodeType recognises; negative numbers
     * also count as default.
     */
    public static boolean isDefault (int index){    
        switch (index){
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
           return false; 
        default: 
            return true;
        }
    }	
	
	/**
	 * Does not return null, since each path of decodeType yields a constant; e.g. null or 9 gives
	 * nmake on Windows and make elsewhere.
	 */
	public static String getMakeCommand (Object obj)
	{
		return decodeType (obj).command;
	}

	private final boolean autoDepend;	
	public final String command;
		
	MakeType (String command, boolean autoDepend)
	{		
		this.autoDepend = autoDepend;
		this.command = command;
	}
	
	public final boolean isAutoDepend ()
	{
		return autoDepend;		
	}	
}
