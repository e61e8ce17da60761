/*
 * Wraps a MappableEntity's property map with caching metadata so it can be stored and later read
 * back as a plain map. Built from a live entity, it copies the entity's map and records a random
 * insertion id, the current date, the original class, item type and node name. Built from a stored
 * map, it reads that metadata back through fromMap. toMap writes the metadata into the held map
 * under the CachingFilteringConstants keys, and equals and hashCode rest on the insertion id
 * alone.
 */
package com.welvera.osgi.fw.services.caching;

import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.CONFIGURABLE_NAME;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_CLASS_NAME;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_DATE;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_EXPIRATION_DATE;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_ID;
import static com.welvera.osgi.fw.services.caching.constants.CachingFilteringConstants.CACHING_ITEM_TYPE;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Represents an instance of a {@link MappableEntity} that was cached. Stores
 * additional information to manage the caching (insertion id, date).
 */
public final class CachedMappableEntity implements MappableEntity {

	/**
	 * Upper 64 bits of a random UUID; the sole basis of equals, hashCode and getNodeName.
	 */
	private long insertionId;

	private DateTime insertionDate;

	private String originalClassName;

	private String originalItemType;

	private DateTime expirationDate;

	/**
	 * Node name of the wrapped entity, written as CACHING_ID, which AbstractEntityRestorer matches
	 * against live ids.
	 */
	private final String entityId;

	/**
	 * A copy of the entity's map for a live entity, but the caller's own map when built from a
	 * stored one.
	 */
	private final Map<String, Object> mappableEntityMap;

	/**
	 * Initialize the cached mappable entity.
	 * 
	 * @param mappableEntity
	 *            the entity which was cached
	 * @throws PersistenceException
	 *             if the entity to map is null
	 */
	public CachedMappableEntity(final MappableEntity mappableEntity) throws PersistenceException {
		if (mappableEntity == null) {
			throw new PersistenceException("Trying to create a CachedMappableEntity with null mappableEntity");
		}
		mappableEntityMap = new HashMap<>(mappableEntity.toMap());
		insertionDate = new DateTime();
		insertionId = UUID.randomUUID().getMostSignificantBits();
		originalClassName = mappableEntity.getClass().getName();
		originalItemType = mappableEntity.getConfigurable();
		// Null means toMap writes no CACHING_EXPIRATION_DATE key.
		expirationDate = null;
		entityId = mappableEntity.getNodeName();
	}

	/**
	 * Initialize the cached entity and set its expiration date.
	 * 
	 * @param mappableEntity
	 *            the entity to persist
	 * @param expirationDate
	 *            the date after which this entity should be removed from the
	 *            cache
	 * @throws PersistenceException
	 *             if the entity to map is null
	 */
	public CachedMappableEntity(final MappableEntity mappableEntity, final DateTime expirationDate) throws PersistenceException {
		this(mappableEntity);
		this.expirationDate = expirationDate;
	}

	/**
	 * Instantiate a cached entity based on a persisted entity
	 * 
	 * @param persistedEntity
	 *            the entity persisted
	 */
	public CachedMappableEntity(final Map<String, Object> persistedEntity) {
		mappableEntityMap = persistedEntity;
		// String.valueOf turns a missing CACHING_ID into the text "null", not a null reference.
		entityId = String.valueOf(persistedEntity.get(CACHING_ID.toString()));
		fromMap(persistedEntity);
	}

	@Override
	public int hashCode() {
		return Objects.hash(insertionId);
	}

	public long getInsertionId() {
		return insertionId;
	}

	public DateTime getInsertionDate() {
		return insertionDate;
	}

	public Map<String, Object> getMappableEntityMap() {
		return mappableEntityMap;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CachedMappableEntity other = (CachedMappableEntity) obj;
		return (other.insertionId == insertionId);
	}

	@Override
	public Map<String, Object> toMap() {
		// Returns the held map itself, not a copy, so each call writes the metadata keys into it
		// and callers share one instance.
		mappableEntityMap.put(CACHING_DATE.toString(), insertionDate.toString());
		mappableEntityMap.put(CACHING_ID.toString(), entityId);
		mappableEntityMap.put(CACHING_CLASS_NAME.toString(), originalClassName);
		mappableEntityMap.put(CACHING_ITEM_TYPE.toString(), originalItemType);
		if (expirationDate != null) {
			mappableEntityMap.put(CACHING_EXPIRATION_DATE.toString(), expirationDate.toString());
		}
		return mappableEntityMap;
	}

	public void fromMap(final Map<String, Object> properties) {
		final Object insertionDateObj = properties.get(CACHING_DATE.toString());
		// A missing date key leaves the field as it was, which is null when called from the map
		// constructor.
		if (insertionDateObj != null) {
			insertionDate = DateTime.parse((String) insertionDateObj);
		}
		// Missing keys become the text "null" here.
		originalClassName = String.valueOf(properties.get(CACHING_CLASS_NAME.toString()));
		originalItemType = String.valueOf(properties.get(CACHING_ITEM_TYPE.toString()));
		final Object dateObj = properties.get(CACHING_EXPIRATION_DATE.toString());
		if (dateObj != null) {
			expirationDate = DateTime.parse((String) dateObj);
		}
	}

	@Override
	public String getConfigurable() {
		// Always the caching configurable, not the wrapped entity's; the original type is kept in
		// getItemType.
		return CONFIGURABLE_NAME;
	}

	@Override
	public String getNodeName() {
		// The insertion id as decimal text, so it can be negative, e.g. "-42".
		return String.valueOf(insertionId);
	}

	public String getItemType() {
		return originalItemType;
	}

	public DateTime getExpirationDate() {
		return expirationDate;
	}

	public String getEntityId() {
		return entityId;
	}

}
