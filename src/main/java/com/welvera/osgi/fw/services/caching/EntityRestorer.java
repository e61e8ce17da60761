package com.welvera.osgi.fw.services.caching;

/**
 * Service restoring non persistent entities.
 */
public interface EntityRestorer {

	/**
	 * Restore non persistent entities.
	 */
	void restore();
}
