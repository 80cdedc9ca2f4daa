/*
 * Gives DCFL one way to walk arrays, Iterables and, for iteration only, strings. append and toList
 * flatten a list argument into a collection or wrap a single value. toIterable adapts each kind to
 * an Iterable. The iterator classes share BaseIteratorImpl, which pulls elements through loadNext
 * and filters them through checkNext.
 */
package raltavio.util.dcfl.core;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Helpers for the values DCFL treats as lists: arrays and Iterables.
 */
public final class ListUtils {

	private ListUtils() {
	}

	public static boolean isList(Object o) {
		// A String is not a list here, so append adds it whole even though toIterable can walk it
		// by character.
		return o instanceof Iterable || (o != null && o.getClass().isArray());
	}

	/**
	 * Adds the elements of a list, or a single value, to the target.
	 */
	public static <C extends Collection<Object>> C append(C target, Object src) {
		if (isList(src)) {
			for (Object o : toIterable(src)) target.add(o);
		} else {
			target.add(src);
		}
		return target;
	}

	@SuppressWarnings("unchecked")
	public static List<Object> toList(Object o) {
		// An existing List is returned as is, so changes to the result change the caller's list;
		// anything else is copied into a new ArrayList.
		if (o instanceof List) return (List<Object>) o;
		return append(new ArrayList<Object>(), o);
	}

	public static Collection<?> toCollection(Object o) {
		return append(new ArrayList<Object>(), o);
	}

	@SuppressWarnings("unchecked")
	public static Iterable<Object> toIterable(final Object o) {
		if (o instanceof Iterable) return (Iterable<Object>) o;
		if (o instanceof String) return () -> new StringIteratorImpl((String) o);
		if (o != null && o.getClass().isArray()) return () -> new ArrayIteratorImpl(o);
		// A null value, or a value of any other type, throws ClassCastException carrying the class
		// name or "null".
		throw new ClassCastException(o == null ? "null" : o.getClass().getName());
	}

	/**
	 * Iterator that loads elements one by one and skips those that checkNext() rejects.
	 */
	public abstract static class BaseIteratorImpl implements Iterator<Object> {
		protected Object next;
		/**
		 * True while next holds an element that checkNext accepted and next() has not yet
		 * returned.
		 */
		private boolean loaded;

		protected BaseIteratorImpl() {
		}

		/** Loads the next element into next; false at the end. */
		protected abstract boolean loadNext();

		/** Accepts or rejects (and may replace) the loaded element. */
		protected boolean checkNext() {
			return true;
		}

		@Override
		public boolean hasNext() {
			// Keeps loading until checkNext accepts an element, so rejected elements are skipped
			// and repeated hasNext calls do not advance.
			while (!loaded) {
				if (!loadNext()) return false;
				loaded = checkNext();
			}
			return true;
		}

		@Override
		public Object next() {
			if (!hasNext()) throw new NoSuchElementException();
			// Clearing the flag makes the following hasNext load a fresh element.
			loaded = false;
			return next;
		}
	}

	public static class ArrayIteratorImpl extends BaseIteratorImpl {
		private final Object array;
		private int index;

		public ArrayIteratorImpl(Object array) {
			this.array = array;
		}

		@Override
		protected boolean loadNext() {
			if (index >= Array.getLength(array)) return false;
			// Array.get boxes primitive elements, so an int[] yields Integer values.
			next = Array.get(array, index++);
			return true;
		}
	}

	public static class IterableIteratorImpl extends BaseIteratorImpl {
		private final Iterator<?> iterator;

		public IterableIteratorImpl(Iterable<?> iterable) {
			iterator = iterable.iterator();
		}

		@Override
		protected boolean loadNext() {
			if (!iterator.hasNext()) return false;
			next = iterator.next();
			return true;
		}
	}

	public static class StringIteratorImpl extends BaseIteratorImpl {
		private final String string;
		private int index;

		public StringIteratorImpl(String string) {
			this.string = string;
		}

		@Override
		protected boolean loadNext() {
			if (index >= string.length()) return false;
			// Each element is a one-character String taken by char index, so "5253B" yields "5",
			// "2", "5", "3", "B".
			next = string.substring(index, index + 1);
			index++;
			return true;
		}
	}
}
