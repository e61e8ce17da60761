package com.welvera.osgi.fw.services.caching;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Collection;
import java.util.Map;

/**
 * Caching manager, represents the services aimed at caching data in case there
 * is a transitory problem with an external service (an other application or a
 * file system) and to persist this data until the error is corrected
 */
public interface CachingManager {

	/**
	 * Add a mappable entity to the cache
	 * 
	 * @param entityToCache
	 *            object to cache
	 * @return the insertionId of the entity cached
	 * @throws PersistenceException
	 *             If the entity has not been added
	 */
	long add(MappableEntity entityToCache) throws PersistenceException;

	/**
	 * Remove cached items
	 */
	void clean();

	/**
	 * Get all cached items matching entity parameters
	 * 
	 * @param entity
	 *            the properties that your cached items must have to be returned
	 * @return all cached items matching entity parameters OR null if no cached
	 *         item exists matching entity parameters
	 */
	Collection<Map<String, Object>> get(Map<String, Object> entity);

	/**
	 * Get the cached item using insertionId
	 * 
	 * @param insertionId
	 *            insertion id used for retrieving cached item
	 * @return cached item OR null if insertion id is unknown
	 */
	Map<String, Object> get(long insertionId);

	/**
	 * Check if the entity is already cached
	 * 
	 * @param entity
	 *            object for which the cache is questionned
	 * @return true if the entity is already cached
	 */
	boolean isAlreadyCached(MappableEntity entity);

	/**
	 * Get all cached items matching entity parameters and remove them from
	 * caching
	 * 
	 * @param entity
	 *            the properties that your cached items must have to be returned
	 * @return all cached items matching entity parameters OR null if no cached
	 *         item exists matching entity parameters
	 */
	Collection<Map<String, Object>> poll(Map<String, Object> entity);

	/**
	 * Get the entity referenced by a persistence id and remove it from caching
	 * 
	 * @param persistenceId
	 *            the id
	 * @return the entity OR null if it was not found
	 */
	Map<String, Object> poll(long persistenceId);

	/**
	 * Discard items matching this filter, from cache and persistence
	 * 
	 * @param entityProps
	 *            the properties that your cached items must have to be discarded
	 */
	void remove(Map<String, Object> entityProps);

	/**
	 * Discard an element from cache and persistence
	 * 
	 * @param id
	 *            the persistence id of the element to discard
	 */
	void remove(long id);

	/**
	 * Test whether the element with such id is already cached
	 * 
	 * @param entityId
	 *            id of the element
	 * @return true if such id is already used for a mappable entity in cache
	 */
	boolean isAlreadyCached(String entityId);

	/**
	 * Load persisted entities into the cache
	 */
	void loadFromPersistence();

	/**
	 * Remove the caching entities from cache and the persistence
	 */
	void removeFromCacheAndPersistence();
}
