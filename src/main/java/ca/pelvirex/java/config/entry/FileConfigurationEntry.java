package ca.pelvirex.java.config.entry;

import java.io.File;

import ca.pelvirex.java.config.ConfigurationEntry;

/** A path; {$RootDir} in it stands for the application root (property RootDir, else the working directory). */
public class FileConfigurationEntry extends ConfigurationEntry {

	public static final String ROOT_DIR = "{$RootDir}";

	public FileConfigurationEntry(String name, String defaultPath, String description) {
		super(name, defaultPath, description);
	}

	/** The flag marks programs (true) as against other paths; the path is used either way. */
	public FileConfigurationEntry(String name, File defaultFile, boolean program, String description) {
		super(name, defaultFile.getPath(), description);
	}

	public File getFileValue() {
		// Read on every call, so the property can change between calls.
		String root = System.getProperty("RootDir", System.getProperty("user.dir"));
		// The separator is ensured so {$RootDir}conf works: RootDir /opt/app gives /opt/app/conf.
		if (!root.endsWith(File.separator)) {
			root += File.separator;
		}
		return new File(getStringValue().replace(ROOT_DIR, root));
	}
}
