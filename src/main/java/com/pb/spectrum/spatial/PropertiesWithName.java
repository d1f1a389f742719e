/*
 * Pairs a resource name with a string property map and gives the pair map-only equality: two
 * instances are equal when their maps hold the same keys and each pair of values matches ignoring
 * case, or both are null. The name is stored only so it can be read back. Since equality relies on
 * `equals(Map, Map)` and hashing on the map's keys, changing the shared map after the object is
 * put in a hashed collection changes both.
 */
package com.pb.spectrum.spatial;

import java.util.Iterator;
import java.util.Map;

/**
 * A tuple comprising a name and properties map.
 * <p>
 * The hashcode and equality is based on the properties map only.
 */
public final class PropertiesWithName
{
    private final String m_resourceName;
    private final Map<String, String> m_properties;

    /**
     * Both arguments are kept by reference, so later changes to the map show up in equality and
     * hashing.
     */
    public PropertiesWithName(String resourceName, Map<String, String> properties)
    {
        m_resourceName = resourceName;
        m_properties = properties;
    }

    public String getResourceName()
    {
        return m_resourceName;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only the map's keys feed the hash, as equals compares values ignoring case; the resource
        // name is ignored here and in equals.
        result = prime * result + ((m_properties == null) ? 0 : m_properties
                .keySet().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        PropertiesWithName other = (PropertiesWithName) obj;
        if (m_properties == null)
        {
            if (other.m_properties != null)
            {
                return false;
            }
        } else if (!equals(m_properties, other.m_properties))
        {
            return false;
        }
        return true;
    }

    /**
     * Both maps must be non-null, because `other.size()` is read directly; the loop looks up only
     * this map's keys in `other`.
     */
    public boolean equals(Map<String, String> thisMap, Map<String, String> other)
    {
        if (other == thisMap)
        {
            return true;
        }

        // The size check plus one-way lookup is enough for symmetry: with equal sizes and every
        // key of `thisMap` found in `other`, the key sets match. For example, {"a":"X"} equals
        // {"a":"x"}, but {"a":"X"} does not equal {"b":"X"}, because get("a") on the second
        // returns null and `equalsIgnoreCase(null)` is false.
        if (other.size() != thisMap.size())
        {
            return false;
        }

        // Values are compared case-insensitively
        for (Iterator<Map.Entry<String, String>> i = thisMap.entrySet().iterator(); i
                .hasNext();)
        {
            Map.Entry<String, String> e = i.next();
            String key = e.getKey();
            String value = e.getValue();
            if (value == null)
            {
                // A null value matches only an explicit null entry; `containsKey` tells that apart
                // from a key missing from `other`.
                if (!(other.get(key) == null && other.containsKey(key)))
                {
                    return false;
                }
            } else
            {
                if (!value.equalsIgnoreCase(other.get(key)))
                {
                    return false;
                }
            }
        }

        return true;
    }

}
