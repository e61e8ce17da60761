/*
 * Checks how AbstractEntityRestorer reconciles cached entities with the ids that exist now, using
 * a real CachingManagerImpl with persistence off. DeviceRestorer records each id it is asked to
 * update, create or delete, and the tests compare those lists. As asserted, a cached device whose
 * id exists now is updated and one whose id does not is created. An existing id missing from the
 * cached id list is deleted, and no cached device remains afterwards.
 */
package com.welvera.osgi.fw.services.caching;

import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.USE_PERSISTENCE;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_ID;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_ITEM_TYPE;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.services.caching.impl.CachingManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AbstractEntityRestorerTest {

	private static final String TYPE = "device";

	private final CachingManagerImpl cachingManager = new CachingManagerImpl();

	private final DeviceRestorer restorer = new DeviceRestorer();

	private static class Device implements MappableEntity {

		private static final long serialVersionUID = 1L;

		private final String id;

		Device(final String id) {
			this.id = id;
		}

		@Override
		public Map<String, Object> toMap() {
			return singletonMap("name", id);
		}

		@Override
		public String getConfigurable() {
			return TYPE;
		}

		@Override
		public String getNodeName() {
			return id;
		}
	}

	private static class DeviceRestorer extends AbstractEntityRestorer {

		/**
		 * Set by each test before restoring; it stands for the ids present now.
		 */
		private List<String> currentIds = emptyList();

		private final List<String> updated = new ArrayList<>();

		private final List<String> created = new ArrayList<>();

		private final List<String> deleted = new ArrayList<>();

		@Override
		public void restore() {
			restoreEntities(TYPE);
		}

		@Override
		protected List<String> getEntityCurrentlyExistingIds() {
			return currentIds;
		}

		@Override
		protected void updateEntity(final Map<String, Object> cachedEntity) {
			// The id is read from CACHING_ID of the cached map, which the assertions expect to
			// equal the device's node name.
			updated.add((String) cachedEntity.get(CACHING_ID.name()));
		}

		@Override
		protected void deleteEntity(final String entityId) {
			deleted.add(entityId);
		}

		@Override
		protected void createEntity(final Map<String, Object> cachedEntity) {
			created.add((String) cachedEntity.get(CACHING_ID.name()));
		}
	}

	@Before
	public void bind() {
		// USE_PERSISTENCE false keeps the manager from touching persistenceService, which is never
		// bound here.
		cachingManager.activate(singletonMap(USE_PERSISTENCE, false));
		restorer.bindCachingManager(cachingManager);
	}

	@After
	public void deactivate() {
		cachingManager.deactivate();
	}

	/**
	 * Caches an id list and first checks that it survives toMap and fromMap, so a failure there
	 * shows up before the restore assertions.
	 */
	private void cacheIdList(final String... ids) throws PersistenceException {
		final EntityIdList<Device> list = new EntityIdList<>(TYPE);
		list.getEntityIdList().addAll(asList(ids));
		final long id = cachingManager.add(list);
		final EntityIdList<Device> restored = new EntityIdList<>(TYPE);
		restored.fromMap(cachingManager.get(id));
		assertEquals(asList(ids), restored.getEntityIdList());
	}

	@Test
	public void restoreEntitiesUpdatesCreatesAndDeletes() throws PersistenceException {
		cachingManager.add(new Device("a"));
		cachingManager.add(new Device("d"));
		cacheIdList("a", "b");
		// Cached devices a and d, cached id list a and b, existing a, b and c. Then a is updated,
		// d created and c deleted; b exists and is listed but has no cached device, so nothing
		// happens to it.
		restorer.currentIds = asList("a", "b", "c");
		restorer.restore();
		assertEquals(asList("a"), restorer.updated);
		assertEquals(asList("d"), restorer.created);
		assertEquals(asList("c"), restorer.deleted);
		assertNull(cachingManager.get(singletonMap(CACHING_ITEM_TYPE.name(), TYPE)));
	}

	@Test
	public void restoreWithNothingCachedOnlyDeletes() throws PersistenceException {
		cacheIdList("a");
		restorer.currentIds = asList("a", "b");
		restorer.restore();
		// With no cached device left, restoreUpdatedEntities finds nothing to replay.
		restorer.restoreUpdatedEntities(TYPE);
		assertEquals(asList("b"), restorer.deleted);
		assertEquals(emptyList(), restorer.updated);
		assertEquals(emptyList(), restorer.created);
	}

	@Test
	public void restoreUpdatedEntitiesReplaysEachAsUpdate() throws PersistenceException {
		cachingManager.add(new Device("a"));
		cachingManager.add(new Device("d"));
		restorer.currentIds = asList("x");
		restorer.restoreUpdatedEntities(TYPE);
		// Compared as sets because the cache hands entries back in hash order.
		assertEquals(new TreeSet<>(asList("a", "d")), new TreeSet<>(restorer.updated));
		assertEquals(emptyList(), restorer.created);
		assertEquals(emptyList(), restorer.deleted);
		assertNull(cachingManager.get(singletonMap(CACHING_ITEM_TYPE.name(), TYPE)));
	}
}
