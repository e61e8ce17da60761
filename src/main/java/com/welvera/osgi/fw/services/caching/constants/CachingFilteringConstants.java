package com.welvera.osgi.fw.services.caching.constants;

/**
 * Cache filters
 */
public enum CachingFilteringConstants {

	/**
	 * Entity id
	 */
	CACHING_ID,

	/**
	 * Date of insertion
	 */
	CACHING_DATE,

	/**
	 * Class name of the original entity
	 */
	CACHING_CLASS_NAME,

	/**
	 * Type of entity, as defined in entity.getConfigurable()
	 */
	CACHING_ITEM_TYPE,

	/**
	 * Filter for getting oldest entity in cache
	 */
	OLDEST,

	/**
	 * Date after which element should be considered invalid and removed from
	 * cache
	 */
	CACHING_EXPIRATION_DATE,

	/**
	 * Filter for getting newest entity in cache
	 */
	NEWEST
}
