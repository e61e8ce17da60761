/*
 * Stand-in for the framework's persistence part, which this project does not hold: keeps each
 * entity's map as one Java-serialized file, <persistence.dir>/<configurable>/<node name>.
 */
package com.welvera.osgi.fw.persistence.service;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service(PersistenceService.class)
public class FilePersistenceService implements PersistenceService {

	@Property(value = "persistence")
	public static final String PROP_DIRECTORY = "persistence.dir";

	private File directory;

	@Activate
	public void activate(final Map<String, Object> properties) {
		final Object directoryName = properties.get(PROP_DIRECTORY);
		directory = new File(directoryName == null ? "persistence" : directoryName.toString());
	}

	@Override
	public void persist(final MappableEntity entity) throws PersistenceException {
		final File file = new File(directory, entity.getConfigurable());
		file.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(file, entity.getNodeName())))) {
			out.writeObject(new HashMap<>(entity.toMap()));
		} catch (final IOException e) {
			throw new PersistenceException("Cannot persist " + entity.getNodeName(), e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> load(final String configurable) throws PersistenceException {
		final Map<String, Map<String, Object>> nodes = new HashMap<>();
		final File[] files = new File(directory, configurable).listFiles();
		for (final File file : files == null ? new File[0] : files) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				nodes.put(file.getName(), (Map<String, Object>) in.readObject());
			} catch (IOException | ClassNotFoundException e) {
				throw new PersistenceException("Cannot load " + file, e);
			}
		}
		return nodes;
	}

	@Override
	public void delete(final String configurable, final String nodeName) throws PersistenceException {
		final File file = new File(new File(directory, configurable), nodeName);
		if (file.exists() && !file.delete()) {
			throw new PersistenceException("Cannot delete " + file);
		}
	}
}
