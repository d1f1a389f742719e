package com.pb.spectrum.spatial.common;

import java.util.Properties;

/**
 * Contains framework configuration properties.
 */
public final class RemoteJavaProperties
{

	public static final String PREFIX_REPOSITORY_CACHE = "repository.cache.";
	public static final String PREFIX_POOL_FILE = "pool.file.";
	public static final String PREFIX_POOL_DATABASE = "pool.database.";

	public static final String KEY_REPOSITORY_BOOTSTRAP = "repository.bootstrap";
	
	private static RemoteJavaProperties instance;

	private final Properties m_systemProperties;

	private RemoteJavaProperties()
	{
		// This is the live system Properties object, not a copy, so later System.setProperty calls
		// are seen here.
		m_systemProperties = System.getProperties();
	}

	/**
	 * Lazily created singleton; construction happens under the class lock.
	 */
	public static RemoteJavaProperties getInstance()
	{
		if (instance == null)
		{
			synchronized (RemoteJavaProperties.class)
			{
				if (instance == null)
				{
					instance = new RemoteJavaProperties();
				}
			}
		}

		return instance;
	}

	/**
	 * Gets the repository bootstrap configuration file. Framework
	 * configuration.
	 *
	 * @return The repository configuration file path.
	 */
	public String getRepositoryBootstrap()
	{
		String filePath = m_systemProperties.getProperty(KEY_REPOSITORY_BOOTSTRAP);
		if (filePath == null)
		{
			// With this default the method never returns null. CommonUtil resolves the path under
			// the spatial module dir.
			filePath = "/bootstrap.properties";
		}
		return filePath;
	}

	/**
	 * Gets the repository cache configuration. Framework configuration.
	 *
	 * @return The properties representing cache configuration.
	 */
	public Properties getRepositoryCacheConfig()
	{
		Properties cacheProperties = new Properties();

		// Copies the prefixed entries into a new object with the prefix stripped, e.g.
		// repository.cache.size=10 becomes size=10. Every system property key must be a String or
		// the cast throws.
		m_systemProperties.keySet().forEach(obj->
		{
			String prefixedKey = (String)obj;
			if (prefixedKey.startsWith(PREFIX_REPOSITORY_CACHE))
			{
				String key = prefixedKey.substring(PREFIX_REPOSITORY_CACHE.length());
				cacheProperties.put(key,m_systemProperties.getProperty(prefixedKey));
			}
		});

		return cacheProperties;
	}

	/**
	 * Gets the file handler pool configuration. Framework and database
	 * configuration.
	 *
	 * @return The properties representing file handler pool configuration.
	 */
	public Properties getFileHandlerPoolConfig()
	{
		Properties poolProperties = new Properties();

		// Same stripping as the cache config, for the pool.file. prefix; the result is a new
		// object on each call.
		m_systemProperties.keySet().forEach(obj->
			{
				String prefixedKey = (String)obj;
				if (prefixedKey.startsWith(PREFIX_POOL_FILE))
				{
					String key = prefixedKey.substring(PREFIX_POOL_FILE.length());
					poolProperties.put(key,m_systemProperties.getProperty(prefixedKey));
				}
			});

		return poolProperties;
	}

	/**
	 * Gets the database connection pool configuration. Framework and database
	 * configuration.
	 *
	 * @return The properties representing connection pool configuration.
	 */
	public Properties getDatabaseConnectionPoolConfig()
	{
		Properties poolProperties = new Properties();

		// Same stripping, for the pool.database. prefix.
		m_systemProperties.keySet().forEach(obj->
			{
				String prefixedKey = (String)obj;
				if (prefixedKey.startsWith(PREFIX_POOL_DATABASE))
				{
					String key = prefixedKey.substring(PREFIX_POOL_DATABASE.length());
					poolProperties.put(key,m_systemProperties.getProperty(prefixedKey));
				}
			});

		return poolProperties;
	}

    
    /**
	 * Gets the Feature Configuration file.
	 *
	 * @return Feature Configuration file.
	 */
	public static String getFeatureConfigFile()
	{
		return "/Configuration/FeatureConfiguration";
	}

	/**
	 * Gets the Mapping Configuration file.
	 *
	 * @return The mapping parser configuration file path.
	 */
	public static String getMappingConfigFile()
	{
		return "/Configuration/MappingConfiguration";
	}

	/**
	 * Gets map tiling configuration file location.
	 *
	 * @return The map tiling file path.
	 */
	public static String getMapTilingConfigFile()
	{
		return "/Configuration/MapTilingConfiguration";
	}
	
	/**
	 * Gets WFS Configuration file location.
	 *
	 * @return Configuration file path.
	 */
	public static String getWFSConfigFile()
	{
		return "/Configuration/WFSConfiguration";
	}
	
	/**
	 * Gets WMS Configuration file location.
	 *
	 * @return Configuration file path.
	 */
	public static String getWMSConfigFile()
	{
		return "/Configuration/WMSConfiguration";
	}
	
	/**
	 * Gets WMTS Configuration file location.
	 *
	 * @return Configuration file path.
	 */
	public static String getWMTSConfigFile()
	{
		return "/Configuration/WMTSConfiguration";
	}
}
