// Stand-in for com.hcl.rtistic.art.diagrams.LayoutSettingsJsonSerializer (HCL RTist Art diagrams): the Gson
// serializer of the collections in layout settings; an empty collection is left out of the JSON.
package com.hcl.rtistic.art.diagrams;

import java.lang.reflect.Type;
import java.util.Collection;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public class LayoutSettingsJsonSerializer implements JsonSerializer<Collection<?>> {

	@Override
	public JsonElement serialize(Collection<?> collection, Type type, JsonSerializationContext context) {
		if (collection == null || collection.isEmpty()) {
			return JsonNull.INSTANCE;
		}
		JsonArray array = new JsonArray();
		for (Object item : collection) {
			array.add(context.serialize(item));
		}
		return array;
	}
}
