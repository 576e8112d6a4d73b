// Stand-in for com.ibm.xtools.umldt.ui.dialogs.MCConsole (IBM RSA-RTE's model compiler console view): the
// messages go to standard output.
package com.ibm.xtools.umldt.ui.dialogs;

public class MCConsole {

	public static void log(String format, Object... args) {
		System.out.println(args.length == 0 ? format : String.format(format, args));
	}
}
