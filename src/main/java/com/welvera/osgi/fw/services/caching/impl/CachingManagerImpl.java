/*
 * The CachingManager service. Keeps each cached entity's map by insertion id, persists it under
 * the Caching configurable with the insertion id as node name when use.persistence is set, loads
 * what was persisted on activation, and removes expired entries on a timer.
 */
package com.welvera.osgi.fw.services.caching.impl;

import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.CONFIGURABLE_NAME;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PROP_CACHE_DURATION;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PROP_CACHE_DURATION_DEFAULT_VALUE;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PROP_CACHE_DURATION_DESC;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PROP_MAX_NUMBER_OF_CACHED_ITEMS;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PROP_MAX_NUMBER_OF_CACHED_ITEMS_DEFAULT_VALUE;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PROP_MAX_NUMBER_OF_CACHED_ITEMS_DESC;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PRUNE_OLD_ENTITIES_FREQUENCE;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PRUNE_OLD_ENTITIES_FREQUENCE_DEFAULT_VALUE;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PRUNE_OLD_ENTITIES_FREQUENCE_DESC;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.USE_PERSISTENCE;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.USE_PERSISTENCE_DEFAULT_VALUE;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.USE_PERSISTENCE_DESC;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_DATE;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_ID;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_ITEM_TYPE;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.NEWEST;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.OLDEST;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.services.caching.CachedMappableEntity;
import com.welvera.osgi.fw.services.caching.CachingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;

/**
 * Runs as a Declarative Services component whose four properties feed activate. The cache map is
 * shared by callers and the single pruning thread, while the settings fields are written only in
 * activate, before that thread starts.
 */
@Component(metatype = true, immediate = true)
@Service(CachingManager.class)
@Properties({
		@Property(name = PROP_CACHE_DURATION, intValue = PROP_CACHE_DURATION_DEFAULT_VALUE, description = PROP_CACHE_DURATION_DESC),
		@Property(name = PROP_MAX_NUMBER_OF_CACHED_ITEMS, intValue = PROP_MAX_NUMBER_OF_CACHED_ITEMS_DEFAULT_VALUE, description = PROP_MAX_NUMBER_OF_CACHED_ITEMS_DESC),
		@Property(name = PRUNE_OLD_ENTITIES_FREQUENCE, intValue = PRUNE_OLD_ENTITIES_FREQUENCE_DEFAULT_VALUE, description = PRUNE_OLD_ENTITIES_FREQUENCE_DESC),
		@Property(name = USE_PERSISTENCE, boolValue = USE_PERSISTENCE_DEFAULT_VALUE, description = USE_PERSISTENCE_DESC) })
public class CachingManagerImpl implements CachingManager {

	private static final Logger LOGGER = Logger.getLogger(CachingManagerImpl.class.getName());

	// Orders entries by parsing the String under CACHING_DATE on every comparison. A cached map
	// holding a non-String there makes the cast throw ClassCastException once OLDEST or NEWEST is
	// asked for.
	private static final Comparator<Map.Entry<Long, Map<String, Object>>> BY_CACHING_DATE = Comparator
			.comparing(entry -> DateTime.parse((String) entry.getValue().get(CACHING_DATE.name())));

	/**
	 * Cached maps by insertion id; the pruning thread removes from it too.
	 */
	private final Map<Long, Map<String, Object>> cache = new ConcurrentHashMap<>();

	// Filled through bindPersistenceService and read only where usePersistence is true.
	@Reference
	private PersistenceService persistenceService;

	// Seconds: pruneOldEntities subtracts it from the current time for entries that have no
	// expiration date.
	private int cacheDuration;

	// add refuses new entries at this count, but loadFromPersistence puts entries without checking
	// it, so a reload can leave the cache at or above the limit.
	private int maxItems;

	// Guards every call to persistenceService, so with false the cache lives only in memory and
	// the service is never touched.
	private boolean usePersistence;

	private ScheduledExecutorService pruner;

	/**
	 * Reads the settings, which arrive as numbers and a boolean from the defaults and as text from
	 * a configuration file, loads the persisted entries and starts the pruning task.
	 */
	@Activate
	public void activate(final Map<String, Object> properties) {
		// Every value goes through setting and String.valueOf, so an Integer 60 and the text "60"
		// both parse to 60. Text such as "60s" makes parseInt throw NumberFormatException out of
		// activate.
		cacheDuration = Integer.parseInt(setting(properties, PROP_CACHE_DURATION, PROP_CACHE_DURATION_DEFAULT_VALUE));
		maxItems = Integer.parseInt(setting(properties, PROP_MAX_NUMBER_OF_CACHED_ITEMS, PROP_MAX_NUMBER_OF_CACHED_ITEMS_DEFAULT_VALUE));
		final long pruneFrequence = Long.parseLong(setting(properties, PRUNE_OLD_ENTITIES_FREQUENCE, PRUNE_OLD_ENTITIES_FREQUENCE_DEFAULT_VALUE));
		// Boolean.parseBoolean gives true only for "true" in any case, so any other text turns
		// persistence off. It must be set before loadFromPersistence, which checks it.
		usePersistence = Boolean.parseBoolean(setting(properties, USE_PERSISTENCE, USE_PERSISTENCE_DEFAULT_VALUE));
		loadFromPersistence();
		pruner = Executors.newSingleThreadScheduledExecutor();
		// The first prune runs one period after activation and then every period, in milliseconds.
		// A period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException, and
		// an exception thrown inside a run stops all later runs.
		pruner.scheduleAtFixedRate(this::pruneOldEntities, pruneFrequence, pruneFrequence, TimeUnit.MILLISECONDS);
	}

	@Deactivate
	public void deactivate() {
		// Interrupts a prune in progress and cancels later ones; the cached maps stay in memory.
		pruner.shutdownNow();
	}

	// Falls back to the default only when the key is absent or maps to null. For example, a
	// missing PROP_CACHE_DURATION yields the text of its int default.
	private static String setting(final Map<String, Object> properties, final String name, final Object defaultValue) {
		final Object value = properties.get(name);
		return String.valueOf(value == null ? defaultValue : value);
	}

	@Override
	public long add(final MappableEntity entityToCache) throws PersistenceException {
		// The count is checked before the entity is wrapped or persisted. With maxItems 1 and one
		// entry, size 1 >= 1 throws and nothing is stored.
		if (cache.size() >= maxItems) {
			throw new PersistenceException("The cache already holds " + maxItems + " items");
		}
		// A CachedMappableEntity is kept as the caller built it, with its expiration date.
		final CachedMappableEntity cachedEntity = entityToCache instanceof CachedMappableEntity ? (CachedMappableEntity) entityToCache
				: new CachedMappableEntity(entityToCache);
		if (usePersistence) {
			// Persisting comes first: if it throws, the entry is not put in memory either.
			persistenceService.persist(cachedEntity);
		}
		cache.put(cachedEntity.getInsertionId(), cachedEntity.toMap());
		return cachedEntity.getInsertionId();
	}

	@Override
	public void clean() {
		// Only memory is emptied; persisted copies stay and come back through loadFromPersistence
		// or the next activation.
		cache.clear();
	}

	@Override
	public Collection<Map<String, Object>> get(final Map<String, Object> entity) {
		final Map<Long, Map<String, Object>> found = find(entity);
		// Gives null rather than an empty collection when nothing matches; an empty filter matches
		// every entry. The list is new, but it holds the cached maps themselves, so changing one
		// changes the cache.
		return found.isEmpty() ? null : new ArrayList<>(found.values());
	}

	@Override
	public Map<String, Object> get(final long insertionId) {
		return cache.get(insertionId);
	}

	@Override
	public boolean isAlreadyCached(final MappableEntity entity) {
		final Map<String, Object> filter = new HashMap<>();
		// Compares the entity's own configurable and node name with each cached map's item type
		// and id. A CachedMappableEntity is therefore matched on what the wrapper returns, not on
		// the entity inside it.
		filter.put(CACHING_ITEM_TYPE.name(), entity.getConfigurable());
		filter.put(CACHING_ID.name(), entity.getNodeName());
		return !find(filter).isEmpty();
	}

	@Override
	public Collection<Map<String, Object>> poll(final Map<String, Object> entity) {
		final Map<Long, Map<String, Object>> found = find(entity);
		// find returns its own map, so removing its keys from memory and persistence leaves the
		// values returned below intact.
		found.keySet().forEach(this::remove);
		return found.isEmpty() ? null : new ArrayList<>(found.values());
	}

	@Override
	public Map<String, Object> poll(final long persistenceId) {
		// An unknown id gives null, and remove still runs for it.
		final Map<String, Object> entity = cache.get(persistenceId);
		remove(persistenceId);
		return entity;
	}

	@Override
	public void remove(final Map<String, Object> entityProps) {
		find(entityProps).keySet().forEach(this::remove);
	}

	@Override
	public void remove(final long id) {
		// The memory entry goes first. If the delete then fails it is only logged, and the
		// persisted copy comes back on the next load.
		cache.remove(id);
		if (usePersistence) {
			try {
				// The node name is the id as decimal text, the form that loadFromPersistence
				// parses back with Long.valueOf.
				persistenceService.delete(CONFIGURABLE_NAME, String.valueOf(id));
			} catch (final PersistenceException e) {
				LOGGER.log(Level.WARNING, "Cannot remove the persisted entry " + id, e);
			}
		}
	}

	@Override
	public boolean isAlreadyCached(final String entityId) {
		return !find(Collections.singletonMap(CACHING_ID.name(), entityId)).isEmpty();
	}

	@Override
	public void loadFromPersistence() {
		if (usePersistence) {
			try {
				for (final Map.Entry<String, Map<String, Object>> node : persistenceService.load(CONFIGURABLE_NAME).entrySet()) {
					// Each node name must be decimal text. Any other name makes Long.valueOf throw
					// NumberFormatException, which the catch below does not take. A reloaded map
					// replaces an in-memory entry with the same id.
					cache.put(Long.valueOf(node.getKey()), node.getValue());
				}
			} catch (final PersistenceException e) {
				// load throws before any entry is put, so the cache keeps what it held before.
				LOGGER.log(Level.WARNING, "Cannot load the persisted entries", e);
			}
		}
	}

	@Override
	public void removeFromCacheAndPersistence() {
		cache.clear();
		if (usePersistence) {
			try {
				// Loads whole maps only to learn the node names. The first failing delete ends the
				// loop and leaves the remaining persisted nodes in place.
				for (final String nodeName : persistenceService.load(CONFIGURABLE_NAME).keySet()) {
					persistenceService.delete(CONFIGURABLE_NAME, nodeName);
				}
			} catch (final PersistenceException e) {
				LOGGER.log(Level.WARNING, "Cannot remove the persisted entries", e);
			}
		}
	}

	/**
	 * The entries whose values equal every filter entry; with an OLDEST or NEWEST key, only the
	 * oldest or newest of them by CACHING_DATE.
	 */
	private Map<Long, Map<String, Object>> find(final Map<String, Object> filter) {
		final Map<Long, Map<String, Object>> found = new HashMap<>();
		// A linear scan over all entries. Iterating the ConcurrentHashMap is weakly consistent, so
		// entries added or pruned during the scan may or may not be seen.
		for (final Map.Entry<Long, Map<String, Object>> entry : cache.entrySet()) {
			if (matches(entry.getValue(), filter)) {
				found.put(entry.getKey(), entry.getValue());
			}
		}
		// Only the presence of OLDEST or NEWEST counts, not its value, and OLDEST wins when both
		// are given. For example, matches cached at second 1 and second 5 give the second-1 entry
		// for OLDEST and the second-5 one for NEWEST.
		final boolean oldest = filter.containsKey(OLDEST.name());
		if (found.isEmpty() || !(oldest || filter.containsKey(NEWEST.name()))) {
			return found;
		}
		final Map.Entry<Long, Map<String, Object>> kept = oldest ? Collections.min(found.entrySet(), BY_CACHING_DATE)
				: Collections.max(found.entrySet(), BY_CACHING_DATE);
		return Collections.singletonMap(kept.getKey(), kept.getValue());
	}

	private static boolean matches(final Map<String, Object> cachedEntity, final Map<String, Object> filter) {
		for (final Map.Entry<String, Object> criterion : filter.entrySet()) {
			final String key = criterion.getKey();
			// OLDEST and NEWEST keys are skipped here. Objects.deepEquals compares array values,
			// such as a String[] id list, by content, and a filter key absent from the cached map
			// matches only a null value.
			if (!OLDEST.name().equals(key) && !NEWEST.name().equals(key) && !Objects.deepEquals(cachedEntity.get(key), criterion.getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes the entries whose expiration date has passed, or, without one, that were cached more
	 * than cache.duration seconds ago.
	 */
	private void pruneOldEntities() {
		// For example, with cacheDuration 1 and now at second 10, undated entries inserted before
		// second 9 are removed.
		final DateTime oldestKept = new DateTime().minusSeconds(cacheDuration);
		// Removing while iterating a ConcurrentHashMap throws no ConcurrentModificationException;
		// remove also deletes the persisted copy when persistence is on.
		for (final Map.Entry<Long, Map<String, Object>> entry : cache.entrySet()) {
			final CachedMappableEntity cachedEntity = new CachedMappableEntity(entry.getValue());
			final DateTime expirationDate = cachedEntity.getExpirationDate();
			// An expiration date, when present, decides alone, so an entry expiring in an hour
			// outlives cacheDuration.
			if ((expirationDate != null) ? expirationDate.isBeforeNow() : cachedEntity.getInsertionDate().isBefore(oldestKept)) {
				remove(entry.getKey());
			}
		}
	}

	protected void bindPersistenceService(final PersistenceService service) {
		persistenceService = service;
	}

	protected void unbindPersistenceService(final PersistenceService service) {
		// Clears the field only if the service going away is the bound one, so unbinding a
		// replaced service leaves its successor in place.
		if (persistenceService == service) {
			persistenceService = null;
		}
	}
}
