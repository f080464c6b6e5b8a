package ca.pelvirex.util.loader;

public class SecureClassLoader extends ClassLoader
{
	/**
	 * Loading this class installs the delegating security manager process-wide, once per class
	 * load.
	 */
	static
	{
		new ClassLoaderSecurityManager();
	}
	
	/**
	 * Null means checks fall back to the previously installed system manager, if any.
	 */
	private SecurityManager mgr = null;
	
	public SecureClassLoader(){}
	public SecureClassLoader(ClassLoader parent, SecurityManager mgr)
	{
		super(parent);
		this.mgr = mgr;
	}
	public SecurityManager getLoaderManager(){ return this.mgr; }
}
