package com.norvatia.ml.wrapper.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;

/**
 * Checks and conversions between the text, list and JSON forms of the data.
 */
public class Utils {

	public static boolean hasValue(String value) {
		return value != null && !value.isEmpty();
	}

	public static boolean hasValue(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	/**
	 * Each element as text, in a list that can be changed.
	 */
	public static List<String> getListData(JSONArray jsonArray) {
		List<String> list = new ArrayList<>();
		for (Object element : jsonArray) {
			list.add(String.valueOf(element));
		}
		return list;
	}

	/**
	 * Strings stay strings in the array; a null list gives an empty one.
	 */
	public static JSONArray getJSONArray(List<String> list) {
		return new JSONArray(list);
	}

	/**
	 * A comma-separated list of numbers.
	 */
	public static double[] asDoubleArray(String values) {
		return Arrays.stream(values.split(",")).mapToDouble(Double::parseDouble).toArray();
	}

	public static int[] asIntArray(String values) {
		return Arrays.stream(values.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
	}

	public static List<Double> asDoubleList(List<String> values) {
		return values.stream().map(Double::parseDouble).collect(Collectors.toList());
	}

	public static String[] asStringArray(List<Double> values) {
		return values.stream().map(String::valueOf).toArray(String[]::new);
	}

	/**
	 * One cache key made of the parts, such as a model id and a user id.
	 */
	public static String getHashCaseString(String[] parts) {
		return String.join("#", parts);
	}
}
