/*
 * Converts between a map from strings to string lists and a pair of JAXB-bindable wrapper types:
 * `HashMapType` holds a list of `HashMapEntryType` key/value entries. `marshal` builds one entry
 * per map key, and `unmarshal` rebuilds a `HashMap` from those entries. Entry order follows the
 * input map's key iteration, and each value list is placed as-is, not copied.
 */
package com.pb.spectrum.spatial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB Adapter that handles XML marshalling of maps from string keys to lists of strings.
 */
public class XMLMapAdapter extends
		XmlAdapter<XMLMapAdapter.HashMapType, Map<String, List<String>>> {

	@XmlType(name = "HashMapType")
	public static class HashMapType {
		private List<HashMapEntryType> entries;

		public List<HashMapEntryType> getEntries() {
			return entries;
		}

		/**
		 * The annotations sit on the setter, so JAXB wraps the list in a single enclosing element
		 * and writes each item as an element named "entry".
		 */
		@XmlElementWrapper
		@XmlElement(name = "entry")
		public void setEntries(List<HashMapEntryType> entries) {
			this.entries = entries;
		}

	}

	@XmlType(name = "HashMapEntryType")
	public static class HashMapEntryType {
		private String key;
		private List<String> value;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public List<String> getValue() {
			return value;
		}

		public void setValue(List<String> value) {
			this.value = value;
		}

	}

	@Override
	public Map<String, List<String>> unmarshal(HashMapType hashMap)
			throws Exception {
		// Get the internal list of values from the hashmap itself
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		List<HashMapEntryType> entries = hashMap.getEntries();
		// If the wrapper element is absent the entry list is null, and an empty map is returned
		// instead.
		if (entries != null) {
			for (HashMapEntryType entry : entries) {
				// If the same key appears more than once, the entry read last replaces earlier
				// ones.
				map.put(entry.getKey(), entry.getValue());
			}
		}
		return map;
	}

	@Override
	public HashMapType marshal(Map<String, List<String>> map) throws Exception {

		// Make a new HashMapType from the map entries
		List<HashMapEntryType> entries = new ArrayList<HashMapEntryType>();
		// Each key is looked up again with `get`, and its value list is stored by reference in the
		// new entry.
		for (String key : map.keySet()) {
			HashMapEntryType entry = new HashMapEntryType();
			entry.setKey(key);
			entry.setValue(map.get(key));
			entries.add(entry);
		}
		HashMapType hashMap = new HashMapType();
		hashMap.setEntries(entries);
		return hashMap;
	}

}
