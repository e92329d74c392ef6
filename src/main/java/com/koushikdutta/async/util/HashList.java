/*
 * Maps each string key to a list of values on top of Hashtable: add creates a key's list on first
 * use, and contains reports false for a key whose list is empty.
 */
package com.koushikdutta.async.util;

import java.util.ArrayList;
import java.util.Hashtable;

public class HashList<T> extends Hashtable<String, ArrayList<T>> {
	private static final long serialVersionUID = 1L;

	public boolean contains(String key) {
		ArrayList<T> existing = get(key);
		return existing != null && existing.size() > 0;
	}
	
	public void add(String key, T value) {
		ArrayList<T> existing = get(key);
		if (existing == null) {
			existing = new ArrayList<T>();
			put(key, existing);
		}
		existing.add(value);
	}
}
