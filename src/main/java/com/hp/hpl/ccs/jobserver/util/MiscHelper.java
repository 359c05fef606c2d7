/*
 * Static helpers that pad an integer with spaces, or index a list of beans into a HashMap keyed by
 * one property read through BeanHelper, either raw or passed through HashUtil.hash.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.helper.HashUtil;
import com.hp.hpl.helper.misc.BeanHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MiscHelper {

	/**
	 * Appends the digits first, then spaces up to length: rPadding(7, 3) gives "7  ", and a number
	 * already that long gets no spaces.
	 */
	public static  String rPadding(int index,int length) {
		// Padding to right
		StringBuilder sb = new StringBuilder(length);
		sb.append( index);
		if(sb.length() <length){
			for (int i = sb.length() ; i<length; i++) {
				sb.append(' ');
			}
		}
		return sb.toString();

	} 
	
	/**
	 * Prepends length spaces to index.
	 * 
	 * @param index
	 * @param length
	 * @return
	 */

	public static String lPadding(int index, int length) {
		// Padding to left
		StringBuilder sb = new StringBuilder(length);
		// The builder is still empty here, so exactly length spaces precede the digits:
		// lPadding(7, 3) gives "   7", four characters.
		if (sb.length() < length) {
			for (int i = sb.length(); i < length; i++) {
				sb.append(' ');
			}
		}
		sb.append(index);
		return sb.toString();

	}

	/**
	 * Keys are HashUtil.hash of each element's String property at path url. On equal keys the
	 * later element wins, and a null or empty list yields an empty map.
	 */
	public static Map toHashKeyMap(final List values, final String url) {
		Map ret = new HashMap<String, Object>();
		if (values != null && values.size() > 0) {
			Object obj = null;
			for (Iterator it = values.iterator(); it.hasNext();) {
				obj = it.next();
				ret.put(HashUtil.hash((String) BeanHelper.getValue(obj, url)),
						obj);

			}
		}
		return ret;
	}
	
	public static Map toMap(final List values, final String propertyName) {
		Map ret = new HashMap<Object, Object>();
		if (values != null && values.size() > 0) {
			Object obj = null;
			for (Iterator it = values.iterator(); it.hasNext();) {
				obj = it.next();
				ret.put(BeanHelper.getValue(obj, propertyName),
						obj);

			}
		}
		return ret;
	}
}
