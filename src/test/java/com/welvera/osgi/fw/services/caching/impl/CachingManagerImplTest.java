/*
 * Exercises CachingManagerImpl against file-backed persistence in a temporary folder. Every
 * manager comes from activate, which binds a fresh FilePersistenceService on the same folder. A
 * later activation in one test therefore reloads what an earlier one persisted, which is how the
 * tests check that removals and pruning reach storage. The @After step deactivates each manager so
 * no pruning thread outlives its test.
 */
package com.welvera.osgi.fw.services.caching.impl;

import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PROP_CACHE_DURATION;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PROP_MAX_NUMBER_OF_CACHED_ITEMS;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.PRUNE_OLD_ENTITIES_FREQUENCE;
import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.USE_PERSISTENCE;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_EXPIRATION_DATE;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_ID;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_ITEM_TYPE;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.NEWEST;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.OLDEST;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.FilePersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.services.caching.CachedMappableEntity;
import com.welvera.osgi.fw.services.caching.EntityIdList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachingManagerImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<CachingManagerImpl> activated = new ArrayList<>();

	@After
	public void deactivate() {
		activated.forEach(CachingManagerImpl::deactivate);
	}

	/** Joins the component as Declarative Services does: persistence bound, then activation. */
	private CachingManagerImpl activate(final Object... settings) {
		final Map<String, Object> properties = new HashMap<>();
		// Settings come as name and value pairs, and an odd count ends in
		// ArrayIndexOutOfBoundsException. Values may be text, as from a configuration file, or
		// numbers.
		for (int i = 0; i < settings.length; i += 2) {
			properties.put((String) settings[i], settings[i + 1]);
		}
		final FilePersistenceService persistence = new FilePersistenceService();
		persistence.activate(singletonMap(FilePersistenceService.PROP_DIRECTORY, folder.getRoot().getPath()));
		final CachingManagerImpl cachingManager = new CachingManagerImpl();
		// Bound before activate, which already loads from persistence.
		cachingManager.bindPersistenceService(persistence);
		cachingManager.activate(properties);
		activated.add(cachingManager);
		return cachingManager;
	}

	private static EntityIdList<MappableEntity> list(final String nodeName, final String... ids) {
		final EntityIdList<MappableEntity> list = new EntityIdList<>(nodeName);
		list.getEntityIdList().addAll(Arrays.asList(ids));
		return list;
	}

	@Test
	public void addedEntitiesAreFoundByFilterAndId() throws PersistenceException {
		final CachingManagerImpl cachingManager = activate();
		final long id = cachingManager.add(list("devices", "a", "b"));
		// As asserted, the id list's map keeps its ids as a String[] under the node name, and its
		// item type here is devices_list.
		assertArrayEquals(new String[] { "a", "b" }, (String[]) cachingManager.get(id).get("devices"));
		assertEquals(1, cachingManager.get(singletonMap(CACHING_ITEM_TYPE.name(), "devices_list")).size());
		assertNull(cachingManager.get(singletonMap(CACHING_ITEM_TYPE.name(), "other")));
		assertNull(cachingManager.get(id + 1));

		// A CachedMappableEntity passed in keeps its own insertion id and expiration date.
		final CachedMappableEntity expiring = new CachedMappableEntity(list("sensors"), new DateTime().plusHours(1));
		assertEquals(expiring.getInsertionId(), cachingManager.add(expiring));
		assertNotNull(cachingManager.get(expiring.getInsertionId()).get(CACHING_EXPIRATION_DATE.name()));
	}

	@Test
	public void addRefusesNullAndFullCache() throws PersistenceException {
		// "1" arrives as text and is parsed to a limit of one item.
		final CachingManagerImpl cachingManager = activate(PROP_MAX_NUMBER_OF_CACHED_ITEMS, "1");
		assertThrows(PersistenceException.class, () -> cachingManager.add(null));
		cachingManager.add(list("a"));
		assertThrows(PersistenceException.class, () -> cachingManager.add(list("b")));
		// An empty filter matches every entry, so this counts the whole cache and shows the
		// refused add stored nothing.
		assertEquals(1, cachingManager.get(new HashMap<>()).size());
		assertFalse(cachingManager.isAlreadyCached("b"));
	}

	@Test
	public void oldestAndNewestKeepOneMatch() throws Exception {
		final CachingManagerImpl cachingManager = activate();
		cachingManager.add(list("a"));
		// The pause gives the two entries different insertion dates for OLDEST and NEWEST to tell
		// apart.
		Thread.sleep(5);
		cachingManager.add(list("b"));
		assertEquals("a", cachingManager.get(singletonMap(OLDEST.name(), true)).iterator().next().get(CACHING_ID.name()));
		assertEquals("b", cachingManager.get(singletonMap(NEWEST.name(), true)).iterator().next().get(CACHING_ID.name()));
	}

	@Test
	public void pollAndRemoveLeaveCacheAndPersistence() throws PersistenceException {
		final CachingManagerImpl cachingManager = activate();
		cachingManager.add(list("a"));
		final long b = cachingManager.add(list("b"));
		cachingManager.add(list("c"));
		final long d = cachingManager.add(list("d"));
		assertEquals(1, cachingManager.poll(singletonMap(CACHING_ID.name(), "a")).size());
		// A second poll finds nothing and returns null, showing the first one removed the entry.
		assertNull(cachingManager.poll(singletonMap(CACHING_ID.name(), "a")));
		assertEquals("b", cachingManager.poll(b).get(CACHING_ID.name()));
		assertNull(cachingManager.poll(b));
		cachingManager.remove(singletonMap(CACHING_ID.name(), "c"));
		cachingManager.remove(d);
		assertNull(cachingManager.get(new HashMap<>()));
		// A fresh manager on the same folder reloads nothing, so every removal also deleted the
		// persisted node.
		assertNull(activate().get(new HashMap<>()));
	}

	@Test
	public void isAlreadyCachedMatchesItemTypeAndId() throws PersistenceException {
		final CachingManagerImpl cachingManager = activate();
		cachingManager.add(list("devices"));
		assertTrue(cachingManager.isAlreadyCached(list("devices")));
		assertTrue(cachingManager.isAlreadyCached("devices"));
		assertFalse(cachingManager.isAlreadyCached("sensors"));
		// The wrapper is matched on its own configurable and node name, not on the wrapped list's.
		assertFalse(cachingManager.isAlreadyCached(new CachedMappableEntity(list("devices"))));
	}

	@Test
	public void cleanEmptiesMemoryOnlyAndRemoveFromCacheAndPersistenceBoth() throws PersistenceException {
		final CachingManagerImpl cachingManager = activate();
		final long id = cachingManager.add(list("a"));
		// clean empties memory only: the entry returns from persistence, while
		// removeFromCacheAndPersistence deletes it from both.
		cachingManager.clean();
		assertNull(cachingManager.get(id));
		cachingManager.loadFromPersistence();
		assertNotNull(cachingManager.get(id));
		cachingManager.removeFromCacheAndPersistence();
		cachingManager.loadFromPersistence();
		assertNull(cachingManager.get(id));
	}

	@Test
	public void persistedEntriesReloadOnActivationUnlessPersistenceIsOff() throws PersistenceException {
		final long id = activate().add(list("devices", "a"));
		assertArrayEquals(new String[] { "a" }, (String[]) activate().get(id).get("devices"));
		// The text "false" turns persistence off: nothing is loaded and the next add is not
		// written, so a later persisting manager does not see it.
		final CachingManagerImpl withoutPersistence = activate(USE_PERSISTENCE, "false");
		assertNull(withoutPersistence.get(id));
		final long unpersisted = withoutPersistence.add(list("b"));
		assertNull(activate().get(unpersisted));
	}

	@Test
	public void pruningRemovesExpiredEntries() throws Exception {
		// Prunes every 20 ms; undated entries expire one second after insertion.
		final CachingManagerImpl cachingManager = activate(PRUNE_OLD_ENTITIES_FREQUENCE, 20, PROP_CACHE_DURATION, 1);
		final long old = cachingManager.add(list("old"));
		final long expired = cachingManager.add(new CachedMappableEntity(list("expired"), new DateTime().minusSeconds(1)));
		final long kept = cachingManager.add(new CachedMappableEntity(list("kept"), new DateTime().plusHours(1)));
		// After 300 ms the already expired entry is gone, while the undated one, under a second
		// old, remains. After about 1.5 s in all, it is gone too.
		Thread.sleep(300);
		assertNull(cachingManager.get(expired));
		assertNotNull(cachingManager.get(old));
		Thread.sleep(1200);
		assertNull(cachingManager.get(old));
		// Its expiration date an hour away overrides the one-second duration.
		assertNotNull(cachingManager.get(kept));
		// Only the kept entry is reloaded, so pruning also deleted the persisted copies.
		assertEquals(1, activate().get(new HashMap<>()).size());
	}
}
