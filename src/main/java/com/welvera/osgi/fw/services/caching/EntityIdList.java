/*
 * Holds a list of entity ids as a MappableEntity, stored as one String array under the node name,
 * with the node name plus ENTITY_LIST_SUFFIX as its configurable. Callers fill the list through
 * getEntityIdList before toMap, and fromMap swaps in the stored ids.
 */
package com.welvera.osgi.fw.services.caching;

import static com.welvera.osgi.fw.services.caching.constants.CachingConstants.ENTITY_LIST_SUFFIX;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entity retaining only the entity ids.
 * 
 * @param <T>
 *            type of the entities whose ids are listed
 */
public class EntityIdList<T extends MappableEntity> implements MappableEntity {

	/**
	 * Serial version
	 */
	private static final long serialVersionUID = 1L;

	private List<String> entityIdList = new ArrayList<>();

	private final String nodeName;

	/**
	 * Creates an empty id list.
	 * 
	 * @param nodeName
	 *            node name, also used as the key of the ids in the map
	 */
	public EntityIdList(final String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * @return the listed entity ids
	 */
	public List<String> getEntityIdList() {
		return entityIdList;
	}

	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<>();
		// An empty list still yields an empty array under the key.
		map.put(getNodeName(), entityIdList.toArray(new String[entityIdList.size()]));
		return map;
	}

	public void fromMap(final Map<String, Object> properties) throws PersistenceException {
		final String[] entityIds = (String[]) properties.get(getNodeName());
		if (entityIds != null) {
			// Arrays.asList yields a fixed-size list backed by the stored array, so adding to it
			// afterwards throws UnsupportedOperationException. A missing key keeps the current
			// list.
			entityIdList = Arrays.asList(entityIds);
		}
	}

	@Override
	public String getConfigurable() {
		return new StringBuilder(nodeName).append(ENTITY_LIST_SUFFIX).toString();
	}

	@Override
	public String getNodeName() {
		return nodeName;
	}

}
