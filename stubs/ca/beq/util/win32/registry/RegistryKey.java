package ca.beq.util.win32.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for jRegistryKey's RegistryKey (ca.beq.util.win32.registry, a Windows-only JNI library).
 * The registry is kept in a properties file, so keys and values last between runs: the system
 * property ca.beq.util.win32.registry.file, else ~/.jregistrykey-standin.properties. As on Windows,
 * key paths and value names ignore case, only '\' separates keys ('/' is part of a name); create()
 * makes missing parent keys, delete() removes the key with its values and subkeys.
 */
public class RegistryKey {
	private final RootKey root;
	private final String path;

	public RegistryKey(RootKey root, String path) {
		this.root = root;
		this.path = path;
	}

	private String id() {
		return (root + "\\" + path).toLowerCase();
	}

	private static File file() {
		return new File(System.getProperty("ca.beq.util.win32.registry.file",
				new File(System.getProperty("user.home"), ".jregistrykey-standin.properties").getPath()));
	}

	private static synchronized Properties load() {
		Properties reg = new Properties();
		if (file().exists()) {
			try (InputStream in = new FileInputStream(file())) {
				reg.load(in);
			} catch (IOException e) {
				throw new RegistryException("Could not read " + file(), e);
			}
		}
		return reg;
	}

	private static synchronized void save(Properties reg) {
		try (OutputStream out = new FileOutputStream(file())) {
			reg.store(out, "Windows registry stand-in: K|key = \"\", V|key|value = type:data");
		} catch (IOException e) {
			throw new RegistryException("Could not write " + file(), e);
		}
	}

	public boolean exists() {
		return load().containsKey("K|" + id());
	}

	public void create() {
		Properties reg = load();
		String id = id();
		for (int pos = id.indexOf('\\'); pos > -1; pos = id.indexOf('\\', pos + 1)) {
			reg.setProperty("K|" + id.substring(0, pos), "");
		}
		reg.setProperty("K|" + id, "");
		save(reg);
	}

	public void delete() {
		Properties reg = load();
		if (reg.remove("K|" + id()) == null) {
			throw new RegistryException("Key does not exist: " + this, null);
		}
		reg.keySet().removeIf(k -> ((String) k).startsWith("K|" + id() + "\\") || ((String) k).startsWith("V|" + id() + "|")
				|| ((String) k).startsWith("V|" + id() + "\\"));
		save(reg);
	}

	public void setValue(RegistryValue value) {
		Properties reg = load();
		if (!reg.containsKey("K|" + id())) {
			throw new RegistryException("Key does not exist: " + this, null);
		}
		reg.setProperty("V|" + id() + "|" + value.name.toLowerCase(), value.type + ":" + value.data);
		save(reg);
	}

	public RegistryValue getValue(String name) {
		String stored = load().getProperty("V|" + id() + "|" + name.toLowerCase());
		if (stored == null) {
			throw new RegistryException("No value " + name + " in " + this, null);
		}
		int colon = stored.indexOf(':');
		return new RegistryValue(name, stored.substring(0, colon), stored.substring(colon + 1));
	}

	@Override
	public String toString() {
		return root + "\\" + path;
	}
}
