/*
 * Reads the TargetRTS version number from include/RTVersion.h under a TargetRTS location, falling
 * back to 9999 when the location is unset or the number cannot be read. The task-based overload
 * takes the location from a task property, normalizes it, expands environment variables, and
 * passes the path to the path-based overload. The path-based overload reports each failure as a
 * warning in the given MessageList.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TargetRTS {
  /*
   * Target RTS version number as defined in RTVersion.h:
   * #define RT_VERSION_NUMBER    xxxx
   */
  public static final Pattern RT_VERSION_NUMBER = Pattern.compile("^\\s*#define\\s+RT_VERSION_NUMBER\\s+(\\d+)");
  public static final int DEFAULT_VERSION = 9999;
  
  public static int getVersion( IModelBuildTask task, MessageList messages ) {
    String rtsHome = (String)task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary");
    if ( rtsHome==null || rtsHome.isBlank() ) {
      return DEFAULT_VERSION;
    }
    rtsHome = VarReplacer.normalize( rtsHome );
    Path targetRTSHome = Paths.get( new VarReplacer( task.getEnv() ).replace( rtsHome ) );
    return getVersion( targetRTSHome, messages );
  }
    
  public static int getVersion( Path targetRTSHome, MessageList messages ) {
    
	  Path hFile = targetRTSHome.resolve("include").resolve("RTVersion.h");
	  try (BufferedReader br = new BufferedReader(new FileReader(hFile.toString()))) {
		    String str;
		    while ((str = br.readLine()) != null) {
		    	 Matcher matcher = RT_VERSION_NUMBER.matcher( str );
			      // matches() requires the whole line to fit the pattern, so the digits must end
			      // the line; the first such line wins, so #define RT_VERSION_NUMBER 8100 returns
			      // 8100.
			      if (matcher.matches()) {
			        // have the version
			        return Integer.parseInt( matcher.group(1) );
			    }
		    }
		    
		} catch(FileNotFoundException e) {
			// Missing header file: report a warning.
			messages.formatWarning( "TargetRTS file %s does not exist", hFile.toString() );
			return DEFAULT_VERSION;
		}
		catch (Throwable e) {
			messages.formatWarning( "Failed to read TargetRTS version from %s", hFile.toString() );
			return DEFAULT_VERSION;
		}
		
		messages.formatWarning( "Failed to find TargetRTS version in %s", hFile.toString() );
		return DEFAULT_VERSION;
	  
	  
  }
  
  
}
