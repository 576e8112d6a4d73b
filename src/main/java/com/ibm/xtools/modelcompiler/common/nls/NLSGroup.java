package com.ibm.xtools.modelcompiler.common.nls;

/**
 * Base of the message classes: their public static String fields are filled
 * from the properties file named after the class, beside it.
 */
public abstract class NLSGroup {

	/**
	 * The bundle name is the class's fully qualified name, so the properties file must match it.
	 */
	protected static void init(Class<?> clazz) {
		org.eclipse.osgi.util.NLS.initializeMessages(clazz.getName(), clazz);
	}
}
