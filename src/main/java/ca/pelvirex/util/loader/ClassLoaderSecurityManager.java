package ca.pelvirex.util.loader;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

import org.apache.log4j.Logger;

/** Used to allow the ClassLoader contexts to handle security (or lack thereof).
 * 
 *  Checks are passed to the security manager of the current SecureClassLoader, if it has one,
 *  otherwise to the security manager that was installed before this one.
 *
 */
public class ClassLoaderSecurityManager extends SecurityManager 
{
	private   static final Logger log = Logger.getLogger(ClassLoaderSecurityManager.class);
	/**
	 * Previous manager captured before this one is installed, so checks have somewhere to fall
	 * back to. ALLOW_ALL when none was installed.
	 */
	private SecurityManager systemSM;
	/** Stands for "no earlier manager": every check passes. */
	private static final SecurityManager ALLOW_ALL = new SecurityManager() {
		public void checkPermission(Permission perm) {}
		public void checkPermission(Permission perm, Object context) {}
	};
	/** Set while the call stack is searched, whose own checks go to the fallback manager. */
	private final ThreadLocal<Boolean> searching = new ThreadLocal<Boolean>();
	
	public ClassLoaderSecurityManager()
	{
		// Must be read before setSecurityManager, otherwise systemSM would point back at this
		// instance and every check would recurse forever.
		this.systemSM = System.getSecurityManager();
		if (systemSM == null) systemSM = ALLOW_ALL;
		
		System.setSecurityManager(this);
		log.info("Set security manager to: "+getClass().getName());
	}
	/**
	 * Picks the delegate for a check: a manager carried by the calling SecureClassLoader wins,
	 * else the prior system manager, else no checks at all.
	 */
	protected SecurityManager getCurrentSM() 
	{
		// Walks the call stack, so the choice depends on which loader defined the calling class.
		ClassLoader cl = null;
		if (searching.get() == null) {
			searching.set(Boolean.TRUE);
			try {
				for (Class<?> c : getClassContext())
					if (c.getClassLoader() instanceof SecureClassLoader) { cl = c.getClassLoader(); break; }
			} finally { searching.remove(); }
		}
		if (cl instanceof SecureClassLoader) 
		{
			SecurityManager sm = ((SecureClassLoader)cl).getLoaderManager();
			if (sm != null)
				return sm;
		}
		return systemSM;
	}
	public void checkAccept(String host, int port) 
	{
		getCurrentSM().checkAccept(host, port);
	}
	public void checkAccess(Thread t) 
	{
		getCurrentSM().checkAccess(t);
	}
	public void checkAccess(ThreadGroup g) 
	{
		getCurrentSM().checkAccess(g);
	}
	public void checkConnect(String host, int port, Object context) 
	{
		getCurrentSM().checkConnect(host, port, context);
	}
	public void checkConnect(String host, int port) 
	{
		getCurrentSM().checkConnect(host, port);
	}
	public void checkCreateClassLoader() 
	{
		getCurrentSM().checkCreateClassLoader();
	}
	public void checkDelete(String file) 
	{
		getCurrentSM().checkDelete(file);
	}
	public void checkExec(String cmd) 
	{
		getCurrentSM().checkExec(cmd);
	}
	public void checkExit(int status) 
	{
		getCurrentSM().checkExit(status);
	}
	public void checkLink(String lib) 
	{
		getCurrentSM().checkLink(lib);
	}
	public void checkListen(int port) 
	{
		getCurrentSM().checkListen(port);
	}
	public void checkMulticast(InetAddress maddr, byte ttl) 
	{
		getCurrentSM().checkMulticast(maddr, ttl);
	}
	public void checkMulticast(java.net.InetAddress maddr) 
	{
		getCurrentSM().checkMulticast(maddr);
	}
	public void checkPackageAccess(String pkg) 
	{
		getCurrentSM().checkPackageAccess(pkg);
	}
	public void checkPackageDefinition(String pkg) 
	{
		getCurrentSM().checkPackageDefinition(pkg);
	}
	public void checkPermission(Permission perm, Object context) 
	{
		getCurrentSM().checkPermission(perm, context);
	}
	public void checkPermission(java.security.Permission perm) 
	{
		getCurrentSM().checkPermission(perm);
	}
	public void checkPrintJobAccess() 
	{
		getCurrentSM().checkPrintJobAccess();
	}
	public void checkPropertiesAccess() 
	{
		getCurrentSM().checkPropertiesAccess();
	}
	public void checkPropertyAccess(String key) 
	{
		getCurrentSM().checkPropertyAccess(key);
	}
	public void checkRead(FileDescriptor fd) 
	{
		getCurrentSM().checkRead(fd);
	}
	public void checkRead(String file, Object context) 
	{
		getCurrentSM().checkRead(file, context);
	}
	public void checkRead(String file) 
	{
		getCurrentSM().checkRead(file);
	}
	public void checkSecurityAccess(String target) 
	{
		getCurrentSM().checkSecurityAccess(target);
	}
	public void checkSetFactory() 
	{
		getCurrentSM().checkSetFactory();
	}
	public void checkWrite(FileDescriptor fd) 
	{
		getCurrentSM().checkWrite(fd);
	}
	public void checkWrite(String file) 
	{
		getCurrentSM().checkWrite(file);
	}
	
}
