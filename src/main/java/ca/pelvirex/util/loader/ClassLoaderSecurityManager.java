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
	 * back to. It may be null when none was installed.
	 */
	private SecurityManager systemSM;
	
	public ClassLoaderSecurityManager()
	{
		// Must be read before setSecurityManager, otherwise systemSM would point back at this
		// instance and every check would recurse forever.
		this.systemSM = System.getSecurityManager();
		
		System.setSecurityManager(this);
		log.info("Set security manager to: "+getClass().getName());
	}
	/**
	 * Picks the delegate for a check: a manager carried by the calling SecureClassLoader wins,
	 * else the prior system manager. If neither exists, every check throws NullPointerException.
	 */
	protected SecurityManager getCurrentSM() 
	{
		// currentClassLoader walks the call stack, so the choice depends on which loader defined
		// the calling class.
		ClassLoader cl = currentClassLoader();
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
	public void checkAwtEventQueueAccess() 
	{
		getCurrentSM().checkAwtEventQueueAccess();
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
	public void checkMemberAccess(Class<?> clazz, int which) 
	{
		getCurrentSM().checkMemberAccess(clazz,which);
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
	public void checkSystemClipboardAccess() 
	{
		getCurrentSM().checkSystemClipboardAccess();
	}
	/**
	 * Same delegation as the void checks, but the boolean answer is passed back to the caller.
	 */
	public boolean checkTopLevelWindow(Object window) 
	{
		return getCurrentSM().checkTopLevelWindow(window);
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
