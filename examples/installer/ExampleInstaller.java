import ca.pelvirex.install.OldInstaller;
import ca.pelvirex.util.io.FileSet;

import java.io.File;

/** Example installer, run from the project root: -c builds app/ with Ant and packs it, no flag installs, -u uninstalls. */
public class ExampleInstaller extends OldInstaller {
	static {
		// Static initializers run when the class is loaded, so instanceClass is set before any
		// instance exists.
		instanceClass = ExampleInstaller.class;
	}

	public ExampleInstaller(String[] args) {
		super("Example", "Example installer");
		destDir = new File(System.getProperty("user.home"), "example-app");
		destArchive = new File("examples/installer/dist/ExampleInstaller.jar");
		buildRoot = new File("examples/installer/build");
		contents = new FileSet("examples/installer/app");
		// The launch script is made from this .ENV file.
		contents.addFile("hello.ENV");
		contents.addDirectory("classes");
		addAntTask(new File("examples/installer/app-src"));
	}

	@Override
	protected void afterExtract(File extractDir) throws Throwable {
		// Runs before the superclass's afterExtract.
		makeScripts(extractDir);
		super.afterExtract(extractDir);
	}
}
