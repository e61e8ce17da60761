/*
 * Reconciles a live set of entities with the entries cached for one item type. Subclasses list the
 * current ids and do the create, update and delete calls. The caller passes that item type as the
 * configurable, and cached entries are read and removed through the bound CachingManager by
 * CACHING_ITEM_TYPE. restoreEntities also consults an id list cached under the configurable plus
 * ENTITY_LIST_SUFFIX.
 */
package com.welvera.osgi.fw.services.caching;

import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.ENTITY_LIST_SUFFIX;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_ID;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_ITEM_TYPE;

import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

@Component
public abstract class AbstractEntityRestorer implements EntityRestorer {

	@Reference
	private CachingManager cachingManager;

	protected void restoreEntities(final String configurable) {
		final Collection<Map<String, Object>> entities = getCachedEntities(configurable);
		// Read once before any create, so entities created below are never candidates for
		// deletion.
		final List<String> entityCurrentlyExistingIds = getEntityCurrentlyExistingIds();
		for (final Map<String, Object> cachedEntity : entities) {
			if (isEntityExistingCurrently(entityCurrentlyExistingIds, cachedEntity)) {
				updateEntity(cachedEntity);
			} else {
				createEntity(cachedEntity);
			}
		}
		// Current ids missing from this list are deleted. With no cached list it is empty, so
		// every id read above is deleted; e.g. current ids [a, b] and list [a] deletes b.
		final List<String> entityExistingBeforeOfflineModeIds = getEntityExistingBeforeOfflineModeIds(configurable);
		for (final String entityCurrentlyExistingId : entityCurrentlyExistingIds) {
			if (!entityExistingBeforeOfflineModeIds.contains(entityCurrentlyExistingId)) {
				deleteEntity(entityCurrentlyExistingId);
			}
		}
		// Removes only entries typed exactly as the configurable; the suffixed id list entry stays
		// cached.
		removeCachedEntities(configurable);

	}

	/**
	 * A null or empty id list, or a missing CACHING_ID, yields false and sends the entity to
	 * createEntity.
	 */
	private boolean isEntityExistingCurrently(final List<String> entityCurrentlyExistingIds, final Map<String, Object> cachedEntity) {
		final String id = (String) cachedEntity.get(CACHING_ID.name());

		if (!CollectionUtils.isNullOrEmpty(entityCurrentlyExistingIds) && (id != null)) {
			return entityCurrentlyExistingIds.contains(id);
		}

		return false;
	}

	protected abstract List<String> getEntityCurrentlyExistingIds();

	/**
	 * Replays each cached entry as an update only, with no create or delete and no check against
	 * current ids.
	 */
	protected void restoreUpdatedEntities(final String configurable) {
		final Collection<Map<String, Object>> entities = getCachedEntities(configurable);
		for (final Map<String, Object> cachedEntity : entities) {
			updateEntity(cachedEntity);
		}
		removeCachedEntities(configurable);
	}

	private Collection<Map<String, Object>> getCachedEntities(final String configurable) {
		final Map<String, Object> entityFilter = new HashMap<>();
		entityFilter.put(CACHING_ITEM_TYPE.toString(), configurable);
		final Collection<Map<String, Object>> entities = cachingManager.get(entityFilter);
		// get gives null when nothing is cached for the type.
		return (entities == null) ? new ArrayList<>() : entities;
	}

	private void removeCachedEntities(final String configurable) {
		final Map<String, Object> entityFilter = new HashMap<>();
		entityFilter.put(CACHING_ITEM_TYPE.toString(), configurable);
		cachingManager.remove(entityFilter);
	}

	protected abstract void updateEntity(Map<String, Object> cachedEntity);

	protected abstract void deleteEntity(String entityId);

	protected abstract void createEntity(Map<String, Object> cachedEntity);

	private List<String> getEntityExistingBeforeOfflineModeIds(final String configurable) {
		// the id list is cached under the item type suffixed with ENTITY_LIST_SUFFIX, keyed by the configurable
		final Map<String, Object> listFilter = new HashMap<>();
		listFilter.put(CACHING_ITEM_TYPE.toString(), configurable + ENTITY_LIST_SUFFIX);
		final Collection<Map<String, Object>> list = cachingManager.get(listFilter);
		if (!CollectionUtils.isNullOrEmpty(list)) {
			// Takes the String array stored under the configurable key in the first matching
			// entry, the shape EntityIdList.toMap gives when its node name is the configurable.
			return Arrays.asList((String[]) list.iterator().next().get(configurable));
		}
		return new ArrayList<>();
	}

	protected void bindCachingManager(final CachingManager cachingManager) {
		this.cachingManager = cachingManager;
	}

	protected void unbindCachingManager(final CachingManager manager) {
		// A late unbind of an older manager leaves a newer one bound.
		if (cachingManager == manager) {
			cachingManager = null;
		}
	}

}
