/** The plug-in LoaderTester loads from var/test/ext/test.jar (see the README for building it). */
public class LoaderSpewer {
	public static void spew() {
		// Printing the loader shows which class loader took this class from the jar.
		System.out.println("LoaderSpewer.spew() from " + LoaderSpewer.class.getClassLoader());
	}
}
