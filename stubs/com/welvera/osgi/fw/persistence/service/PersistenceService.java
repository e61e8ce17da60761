/*
 * Stand-in for the framework's persistence part, which this project does not hold: stores each
 * entity's map under its configurable and node name. FilePersistenceService implements it.
 */
package com.welvera.osgi.fw.persistence.service;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

public interface PersistenceService {

	/**
	 * Stores entity.toMap() under the entity's configurable and node name, replacing what was
	 * there.
	 */
	void persist(MappableEntity entity) throws PersistenceException;

	/**
	 * @return the maps stored under the configurable, by node name; empty when none
	 */
	Map<String, Map<String, Object>> load(String configurable) throws PersistenceException;

	void delete(String configurable, String nodeName) throws PersistenceException;
}
