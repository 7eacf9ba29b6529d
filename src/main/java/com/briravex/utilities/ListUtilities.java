/*
 * Helpers that append to a list and return the same list, so calls can be chained.
 */
package com.briravex.utilities;

import java.util.List;

public class ListUtilities {
	public static List<Integer> add(List<Integer> list, Integer value) {
		list.add(value);
		return list;
	}
	public static List<Integer> addIf(boolean condition, List<Integer> list, Integer value) {
		if (condition) add(list, value);
		return list;
	}
}
