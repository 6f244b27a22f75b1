/*
 * Turns a list into a JSON array, one element per item.
 */
package com.norvatia.ml.wrapper.util;

import java.util.List;

import org.json.JSONArray;

public class JsonConverstionUtils {

	public static JSONArray listToJson(List<?> list) {
		return new JSONArray(list);
	}
}
