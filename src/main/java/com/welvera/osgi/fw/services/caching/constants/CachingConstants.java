package com.welvera.osgi.fw.services.caching.constants;

/**
 * Constants for Caching services
 */
public class CachingConstants {

	/**
	 * Reference to the configurable for this service
	 */
	public static final String CONFIGURABLE_NAME = "Caching";

	/**
	 * Property specifying caching duration
	 */
	public static final String PROP_CACHE_DURATION = "cache.duration";

	/**
	 * Default value for {@link #PROP_CACHE_DURATION}
	 */
	public static final int PROP_CACHE_DURATION_DEFAULT_VALUE = 3600;

	/**
	 * Description for {@link #PROP_CACHE_DURATION}
	 */
	public static final String PROP_CACHE_DURATION_DESC = "Minimum duration in seconds of the time the items will stay in the cache.";

	/**
	 * Property specifying maximal number of accepted items in cache
	 */
	public static final String PROP_MAX_NUMBER_OF_CACHED_ITEMS = "cache.maxitems";

	/**
	 * Default value for {@link #PROP_MAX_NUMBER_OF_CACHED_ITEMS}
	 */
	public static final int PROP_MAX_NUMBER_OF_CACHED_ITEMS_DEFAULT_VALUE = 10000;

	/**
	 * Description for {@link #PROP_MAX_NUMBER_OF_CACHED_ITEMS}
	 */
	public static final String PROP_MAX_NUMBER_OF_CACHED_ITEMS_DESC = "Maximum number of items to hold in cache";

	/**
	 * Task frequency name
	 */
	public static final String PRUNE_OLD_ENTITIES_FREQUENCE = "prune.old.items.frequence";

	/**
	 * Default value for task frequence
	 */
	public static final int PRUNE_OLD_ENTITIES_FREQUENCE_DEFAULT_VALUE = 600000;

	/**
	 * Description for task frequence
	 */
	public static final String PRUNE_OLD_ENTITIES_FREQUENCE_DESC = "Time between each removal of outdated items";

	/**
	 * Use persistence setting name
	 */
	public static final String USE_PERSISTENCE = "use.persistence";

	/**
	 * Use persistence setting default value
	 */
	public static final boolean USE_PERSISTENCE_DEFAULT_VALUE = true;

	/**
	 * Use persistence setting description
	 */
	public static final String USE_PERSISTENCE_DESC = "True if the cache should be persisted, false otherwise";

	/**
	 * Suffix appended to the entity type to mark a list of ids
	 */
	public static final String ENTITY_LIST_SUFFIX = "_list";

	/**
	 * No need to instantiate
	 */
	private CachingConstants() {

	}
}
