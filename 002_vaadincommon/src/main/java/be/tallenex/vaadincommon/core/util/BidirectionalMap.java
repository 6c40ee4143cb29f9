/*
 * Keeps a one-to-one mapping between keys and values in two hash maps, so lookups work in both
 * directions.
 */
package be.tallenex.vaadincommon.core.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BidirectionalMap<K , V> {
	private Map<K,V> keyValueMapping = new HashMap<>();
	private Map<V,K> valueKeyMapping = new HashMap<>();

	/**
	 * Drops any older pair that shares the key or the value before storing, which keeps both maps
	 * in step; add(a,1) then add(b,1) leaves only b paired with 1.
	 */
	public void add(K key, V value) {
		if (keyValueMapping.containsKey(key)) valueKeyMapping.remove(keyValueMapping.get(key));
		if (valueKeyMapping.containsKey(value)) keyValueMapping.remove(valueKeyMapping.get(value));
		keyValueMapping.put(key,value);
		valueKeyMapping.put(value,key);
	}

	public Set<K> keySet() {
		return keyValueMapping.keySet();
	}

	public V getValue(K key) {
		return keyValueMapping.get(key);
	}
	public K getKey(V key) {
		return valueKeyMapping.get(key);
	}

	public Collection<V> values() {
		return keyValueMapping.values();
	}
}
