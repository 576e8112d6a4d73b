// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art.configuration), which is not available: the
// settings shared by the Art editor and the Art serializer.

package com.hcl.rtistic.art.configuration;

public class CommonEditorSettings {

	public int tabSize = 4;
}
