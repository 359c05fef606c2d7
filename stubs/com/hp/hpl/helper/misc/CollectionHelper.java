package com.hp.hpl.helper.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stands in for the maker's helper library (com.hp.hpl.helper), which is not served anywhere;
 * written from the job server's calls.
 */
public class CollectionHelper {

	/**
	 * The named property of each element, in order; with ignoreNull, null values are left out.
	 * A null collection gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> toPropertyList(Collection<?> objects, String property, boolean ignoreNull) {
		List<T> values = new ArrayList<T>();
		if (objects == null) {
			return values;
		}
		for (Object obj : objects) {
			Object value = obj != null ? BeanHelper.getValue(obj, property) : null;
			if (value != null || !ignoreNull) {
				values.add((T) value);
			}
		}
		return values;
	}
}
