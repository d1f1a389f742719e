package com.pb.spectrum.spatial;

/**
 * A key and its value, as SpatialUtil converts them to and from {@link java.util.Properties}.
 */
public final class Property
{
    private final String m_key;
    private final String m_value;

    public Property(String key, String value)
    {
        m_key = key;
        m_value = value;
    }

    public String getKey()
    {
        return m_key;
    }

    public String getValue()
    {
        return m_value;
    }
}
