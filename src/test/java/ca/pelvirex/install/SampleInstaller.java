/*
 * An installer for the tests: it builds into and extracts from paths under the sample.dir
 * property, runs extraction as soon as the extractor is shown, logs messages instead of showing
 * them and writes start scripts after extracting.
 */
package ca.pelvirex.install;

import ca.pelvirex.util.io.FileSet;

import java.io.File;

/** The README's installer pattern, with paths under -Dsample.dir; "clicks" Extract itself. */
public class SampleInstaller extends OldInstaller {
	static {
		// Runs when the class loads, before any instance exists, and tells OldInstaller which
		// class to create.
		instanceClass = SampleInstaller.class;
		if (Boolean.getBoolean("sample.windows")) {
			// With sample.windows set, file paths are built with a backslash separator as on
			// Windows.
			System.setProperty("file.separator", "\\");
		}
	}

	public SampleInstaller(String[] args) {
		super("Sample", "Sample installer");
		File dir = new File(System.getProperty("sample.dir"));
		destDir = new File(dir, "installed");
		destArchive = new File(dir, "dist/SampleInstaller.jar");
		buildRoot = classRoot(SampleInstaller.class);
		contents = new FileSet(new File(dir, "app"));
		contents.addFile("app.ENV");
		contents.addDirectory("data");
		addAntTask(new File(dir, "app-src"));
	}

	@Override
	public void showExtractor() {
		super.showExtractor();
		// Extracts straight away, so the run needs no click.
		doExtract();
	}

	@Override
	protected void showMessage(String msg) {
		log(msg);
	}

	@Override
	protected void afterExtract(File extractDir) throws Throwable {
		// Scripts are made before the rest of the parent's after-extract work.
		makeScripts(extractDir);
		super.afterExtract(extractDir);
	}
}
