/*
 * Holds the C++ function bodies that class descriptors use to encode and decode vector, list or
 * set, and map types, joined with the environment's code line separator. Placeholders use
 * `java.util.Formatter` syntax and take a collection type and element, key or value descriptors.
 * Each encode body writes the size with `put_int` and then the elements with `put_array`. Each
 * decode body reads the size with `get_int` and rebuilds the target. The bodies return the result
 * of those coding calls.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules;

import com.hcl.xtools.modelcompiler.common.utils.Env;

/**
 * Class descriptor type formats for well known types (e.g. collections).
 */
public final class ClassDescriptorTemplates {
	// CHECKSTYLE:OFF

	final String lineSeparatorStr;

	/**
	 * Argument: element descriptor
	 */
	final String vectorEncode;

	/**
	 * Argument: element descriptor
	 */
	final String vectorDecode;

	/**
	 * First argument: collection type. Second argument: element descriptor
	 */
	final String listOrSetDecode;

	/**
	 * First argument: collection type. Second argument: element descriptor
	 */
	final String listOrSetEncode;

	/**
	 * First argument: map type. Second argument: key descriptor. Third argument: value descriptor
	 */
	final String mapEncode;

	/**
	 * First argument: map type. Second argument: key descriptor. Third argument: value descriptor
	 */
	final String mapDecode;

	public ClassDescriptorTemplates(Env env) {
		// The separator is taken from `Env` and stored first, because every multi-line template
		// below is built from it.
		this.lineSeparatorStr = env.codeLineSeparator();

		// One line: it writes the size, then passes the vector's storage starting at element 0
		// directly to `put_array`. `%s` is the element descriptor.
		vectorEncode = "return (coding->put_int(source->size())) != 0 && (coding->put_array(&( (* source )[0]), source->size(), %s)) != 0;";

		// A size of 0 returns 1 and leaves the target untouched. A positive size resizes the
		// target and then decodes straight into its storage.
		vectorDecode = "int size = 0;" + lineSeparatorStr + //
				"if(coding->get_int(size) ) {" + lineSeparatorStr + //
				"    if(size > 0) {" + lineSeparatorStr + //
				"        target->resize(size);            " + lineSeparatorStr + //
				"        return coding->get_array(& ((*target)[0]), size, %1$s);" + lineSeparatorStr + //
				"    }" + lineSeparatorStr + //
				"    return 1;" + lineSeparatorStr + //
				"}" + lineSeparatorStr + //
				"return 0";

		// The elements are decoded into a temporary heap array and copied into a new container,
		// which is swapped into the target only if `get_array` succeeded. A failed read leaves the
		// target as it was, and the array is freed in both cases.
		listOrSetDecode = "int size = 0;" + lineSeparatorStr + //
				"if(coding->get_int(size) ) {" + lineSeparatorStr + //
				"    if(size > 0) {" + lineSeparatorStr + //
				"        %1$s::value_type* array = new %1$s::value_type[size];" + lineSeparatorStr + //
				"        int res = coding->get_array(array, size, %2$s);" + lineSeparatorStr + //
				"        if(res) {" + lineSeparatorStr + //
				"            %1$s tmp(array, array + size);" + lineSeparatorStr + //
				"            target->swap(tmp);" + lineSeparatorStr + //
				"        }" + lineSeparatorStr + //
				"        delete[] array;" + lineSeparatorStr + //
				"        return res;" + lineSeparatorStr + //
				"    }" + lineSeparatorStr + //
				"    return 1;" + lineSeparatorStr + //
				"}" + lineSeparatorStr + //
				"return 0";

		// The elements are copied in iteration order through a `const_iterator` into a heap array,
		// which is written and then freed. `put_array` is called only when writing the size
		// succeeded.
		listOrSetEncode = "int size = source->size();" + lineSeparatorStr + //
				"if(coding->put_int(size)) {" + lineSeparatorStr + //
				"    %1$s::value_type* array = new %1$s::value_type[size];" + lineSeparatorStr + //
				"    int i = 0;" + lineSeparatorStr + //
				"    for(%1$s::const_iterator it = source->begin(); it != source->end(); ++it) {" + lineSeparatorStr + //
				"        array[i++] = *it;" + lineSeparatorStr + //
				"    }" + lineSeparatorStr + //
				"    int res = coding->put_array(array, size, %2$s);" + lineSeparatorStr + //
				"    delete[] array;" + lineSeparatorStr + //
				"    return res;" + lineSeparatorStr + //
				"}" + lineSeparatorStr + //
				"return 0";

		// Keys and mapped values go into two parallel arrays, and values are written only if the
		// keys succeeded. Example: the map {1:"a", 2:"b"} writes size 2, then keys [1,2], then
		// values ["a","b"].
		mapEncode = "int size = source->size();" + lineSeparatorStr + //
				"if(coding->put_int(size)) {    " + lineSeparatorStr + //
				"    %1$s::key_type* keys = new %1$s::key_type[size];" + lineSeparatorStr + //
				"    %1$s::value_type::second_type* values = new %1$s::value_type::second_type[size];" + lineSeparatorStr
				+ //
				"    int i = 0;" + lineSeparatorStr + //
				"    for(%1$s::const_iterator it = source->begin(); it != source->end(); ++it) {" + lineSeparatorStr + //
				"        keys[i] = it->first;" + lineSeparatorStr + //
				"        values[i] = it->second;" + lineSeparatorStr + //
				"        ++i;" + lineSeparatorStr + //
				"    }" + lineSeparatorStr + //
				"    int res = coding->put_array(keys, size, %2$s);" + lineSeparatorStr + //
				"    if(res) {" + lineSeparatorStr + //
				"        res = coding->put_array(values, size, %3$s);" + lineSeparatorStr + //
				"    }" + lineSeparatorStr + //
				"    delete[] keys;" + lineSeparatorStr + //
				"    delete[] values;" + lineSeparatorStr + //
				"    return res;" + lineSeparatorStr + //
				"}" + lineSeparatorStr + //
				"return 0";

		// `res` starts with the result of `get_int`, so an empty map returns that result. The `&&`
		// reads values only after the keys succeed. Rebuilding with `tmp[keys[i]] = values[i]`
		// means that for a repeated key the later value wins, and the new map is swapped into the
		// target only when both reads succeed.
		mapDecode = "int size = 0;" + lineSeparatorStr + //
				"int res = 0;" + lineSeparatorStr + //
				"if(res = coding->get_int(size)) {" + lineSeparatorStr + //
				"    if(size > 0) {" + lineSeparatorStr + //
				"        %1$s::key_type* keys = new %1$s::key_type[size];" + lineSeparatorStr + //
				"        %1$s::value_type::second_type* values = new %1$s::value_type::second_type[size];"
				+ lineSeparatorStr + //
				"        res = coding->get_array(keys, size, %2$s);" + lineSeparatorStr + //
				"        res = res && coding->get_array(values, size, %3$s);" + lineSeparatorStr + //
				"        if(res) {" + lineSeparatorStr + //
				"            %1$s tmp;" + lineSeparatorStr + //
				"            for(int i = 0; i < size; ++i) {" + lineSeparatorStr + //
				"                tmp[keys[i]] = values[i];" + lineSeparatorStr + //
				"            }" + lineSeparatorStr + //
				"            target->swap(tmp);" + lineSeparatorStr + //
				"        }" + lineSeparatorStr + //
				"        delete[] keys;" + lineSeparatorStr + //
				"        delete[] values;" + lineSeparatorStr + //
				"        return res;" + lineSeparatorStr + //
				"    }" + lineSeparatorStr + //
				"}" + lineSeparatorStr + //
				"return res";

	}
}
