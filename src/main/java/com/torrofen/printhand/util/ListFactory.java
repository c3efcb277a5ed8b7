package com.torrofen.printhand.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Creates array lists without repeating their type arguments.
 */
public class ListFactory {

	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}

	/**
	 * A modifiable list holding the given elements in their order.
	 */
	public static <E> ArrayList<E> newArrayList(E[] elements) {
		ArrayList<E> list = new ArrayList<E>(elements.length);
		Collections.addAll(list, elements);
		return list;
	}

}
