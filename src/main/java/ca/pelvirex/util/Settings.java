/*
 * Applies properties to static setters. Each key splits at its last dot into a class name and a
 * property name, and the value is passed as the only String argument of that class's matching set
 * method. A key that cannot be resolved or applied affects only itself.
 */
package ca.pelvirex.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Category;

public class Settings
{
	private static Category log = Category.getInstance(Settings.class.getName());
	public static void load(String filename) throws IOException
	{		
		load(new FileInputStream(filename));
	}
	
	/*
	 * Settings key values have the form: class.property=setting
	 * 
	 * The static method setProperty of the class will be invoked
	 * with the setting as a single String argument.
	 */
	public static void load(InputStream is) throws IOException
	{		
		Properties props = new Properties();
		props.load(is);
		
		Enumeration i = props.propertyNames();
		
		while(i.hasMoreElements())
		{
			String name = (String)i.nextElement();
			String value = props.getProperty(name);
			log.debug("Setting name: " + name + " value: " + value);
			
			int dotPos = name.lastIndexOf(".");
			
			// A bad property is logged and skipped; the remaining ones are still processed.
			if(dotPos == -1)
			{
				log.error("Could not find class name in: " + name);
				continue;
			}
			
			String className = name.substring(0, dotPos);
			Class currClass = null;
			
			log.debug("Getting class: " + className);
			
			try
			{
				currClass = Class.forName(className);
			}
			catch(ClassNotFoundException cnfe)
			{
				log.error("Could not find class: " + className);
				continue;
			}
			
			String methodName = name.substring(dotPos +1);
			// For example, "a.b.Conf.timeout=30" calls a.b.Conf.setTimeout("30").
			methodName = "set" + methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
			
			log.debug("Getting method: " + methodName);
			
			Method currMethod = null;
			try
			{
				// getDeclaredMethod looks only at methods declared in the class itself, not
				// inherited ones, and the parameter must be exactly String.
				currMethod = currClass.getDeclaredMethod(methodName, new Class[]{String.class});
			}
			catch(NoSuchMethodException nsme)
			{
				log.error("Could not find method: " + methodName);
				continue;
			}
			
			try
			{
				// The class object is passed as the target, which a static method ignores, and an
				// exception thrown inside the setter is caught below.
				currMethod.invoke(currClass, new Object[]{value});
			}
			catch(Exception e)
			{
				log.error("Exception invoking method", e);
				continue;
			}
			
		}
				
	}
}
