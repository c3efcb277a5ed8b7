package com.torrofen.printhand.util;

import java.util.HashMap;

/**
 * Creates hash maps without repeating their type arguments; the lookup tables of resource ids are
 * built with it.
 */
public class IntegerMapFactory {

	public static <K, V> HashMap<K, V> newMap() {
		return new HashMap<K, V>();
	}

}
