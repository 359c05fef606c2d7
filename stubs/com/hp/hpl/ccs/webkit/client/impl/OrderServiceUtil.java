package com.hp.hpl.ccs.webkit.client.impl;

import com.hp.hpl.ccs.webkit.client.request.Option;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Stand-in for the webkit client's option helper (not rebuilt). The JSON keys are the public
 * field names of Option, which util/OptionUtil reads back by reflection.
 */
public class OrderServiceUtil {

	public static String getJsonStrFromOption(Option option) {
		return toJson(option).toString();
	}

	static JSONObject toJson(Option option) {
		JSONObject obj = new JSONObject();
		if (option == null) {
			return obj;
		}
		for (Field f : Option.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			try {
				Object v = f.get(option);
				if (v != null) {
					obj.put(f.getName(), v);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return obj;
	}
}
