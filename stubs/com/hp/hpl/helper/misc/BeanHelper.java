package com.hp.hpl.helper.misc;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Stands in for the maker's helper library (com.hp.hpl.helper), which is not served anywhere;
 * written from the job server's calls. Hands on to commons-beanutils.
 */
public class BeanHelper {

	/**
	 * The value of the bean property (or Map entry). A property the bean lacks throws
	 * IllegalArgumentException.
	 */
	public static Object getValue(Object bean, String property) {
		try {
			return PropertyUtils.getProperty(bean, property);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(property + " of " + bean.getClass().getName(), e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(property + " of " + bean.getClass().getName(), e.getCause());
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(property + " of " + bean.getClass().getName(), e);
		}
	}

	/**
	 * Sets the bean property, converting the text to its type. As in commons-beanutils, a
	 * property the bean lacks is skipped.
	 */
	public static void setValue(Object bean, String property, String value) {
		try {
			BeanUtils.setProperty(bean, property, value);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(property + " of " + bean.getClass().getName(), e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(property + " of " + bean.getClass().getName(), e.getCause());
		}
	}
}
