package com.hp.hpl.helper.json;

import java.util.Map;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

/**
 * Stands in for the maker's helper library (com.hp.hpl.helper), which is not served anywhere;
 * written from the job server's calls. Hands on to json-lib.
 */
public class JsonHelper {

	public static String toJsonString(Object obj) {
		return toJsonString(obj, null, null);
	}

	/**
	 * obj (a bean, or a collection or array of beans of class cls) as JSON, without the
	 * properties named in excludes (may be null). Null gives null.
	 */
	public static String toJsonString(Object obj, Class<?> cls, String[] excludes) {
		if (obj == null) {
			return null;
		}
		JsonConfig config = new JsonConfig();
		if (excludes != null) {
			config.setExcludes(excludes);
		}
		return JSONSerializer.toJSON(obj, config).toString();
	}

	public static Object toBean(String json, Class<?> cls) {
		return toBean(json, cls, null);
	}

	/**
	 * A new cls filled from the JSON object; classMap names the element class of collection
	 * properties (e.g. "tasks" -> AlgorithmTaskResponse.class). Null or blank JSON gives null,
	 * text that is not a JSON object throws net.sf.json.JSONException.
	 */
	@SuppressWarnings("rawtypes")
	public static Object toBean(String json, Class<?> cls, Map<String, Class> classMap) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		JSONObject jsonObject = JSONObject.fromObject(json);
		JsonConfig config = new JsonConfig();
		config.setRootClass(cls);
		if (classMap != null) {
			config.setClassMap(classMap);
		}
		return JSONObject.toBean(jsonObject, config);
	}
}
