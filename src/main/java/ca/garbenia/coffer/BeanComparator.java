package ca.garbenia.coffer;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders beans of one class by the Comparable value that the named getter returns, e.g.
 * new BeanComparator(AppInfo.class, "getAppName") sorts entries by name.
 */
public class BeanComparator implements Comparator<Object> {

	private final Method getter;

	public BeanComparator(Class<?> beanClass, String getterName) {
		try {
			getter = beanClass.getMethod(getterName);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object first, Object second) {
		try {
			return ((Comparable<Object>) getter.invoke(first)).compareTo(getter.invoke(second));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
