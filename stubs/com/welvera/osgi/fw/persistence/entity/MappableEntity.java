/*
 * Stand-in for the framework's persistence part, which this project does not hold: an entity that
 * the persistence stores as a property map, under its configurable and node name.
 */
package com.welvera.osgi.fw.persistence.entity;

import java.io.Serializable;
import java.util.Map;

public interface MappableEntity extends Serializable {

	Map<String, Object> toMap();

	String getConfigurable();

	String getNodeName();
}
