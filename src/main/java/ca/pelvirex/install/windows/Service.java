package ca.pelvirex.install.windows;

import ca.beq.util.win32.registry.RegistryException;
import ca.beq.util.win32.registry.RegistryKey;

import java.io.IOException;

/**
 * Utility functions for handling Windows Services via the registry
 */
public class Service
{
    private final String       name;

    private static final String SERVICE_PREFIX = "SYSTEM\\CurrentControlSet\\Services\\";
    /**
     * These match the Windows service Start values: 2 starts at boot, 3 starts on demand.
     */
    private static final int    START_MANUAL = 3, START_AUTOMATIC = 2;
    /**
     * Optional: Defines the control types supported by the service and other characteristics.
     */
    public int                  type = 16+256; //WIN32_OWN_PROCESS | SERVICE_INTERACTIVE_PROCESS
    /**
     * Optional: Identifies the severity of an error and actions to be taken if the service fails to start.
     */
    public int                  errorControl = 1;
    /**
     * The fully qualified service executable path.
     */
    public String   imagePath;
    /**
     * Optional.  Sets the user to start the service as.
     * (defaults to the local system account).
     */
    public String   objectName = "LocalSystem";
    /**
     * 3==manual
     * 2==autostart
     */
    public int      start = START_MANUAL;
    /**
     * Descriptive name
     */
    public String   desc;
    private String  displayName;

    /**
     * Defines the most common form of creating a service.
     * @param name the service key name
     * @param displayName the user visible service name.
     * @param imagePath the fully qualified path to the service executable.
     */
    public Service(String name, String displayName, String imagePath)
    {
        this.name = name;
        this.displayName = displayName;
        this.imagePath = imagePath;
    }

    /**
     * Refers to a service by its key name.
     * @param name the service key name
     */
    public Service(String name)
    {
        this.name = name;
    }

    /**
     * Writes the service entry under HKLM\SYSTEM\CurrentControlSet\Services\<name>. displayName
     * and imagePath must be set, or the text "null" is written. ErrorControl, Start and Type go in
     * as Integer values.
     */
    public void install() throws RegistryException
    {
        RegistryKey key = Registry.getRegistryKey(SERVICE_PREFIX+name);
        
        Registry.setRegistryValue(key,"DisplayName",displayName);
        Registry.setRegistryValue(key,"ErrorControl", errorControl);
        Registry.setRegistryValue(key,"ImagePath",imagePath);
        Registry.setRegistryValue(key,"ObjectName",objectName);
        Registry.setRegistryValue(key,"Start",start);
        Registry.setRegistryValue(key,"Type",type);
    }

    /**
     * Removes the whole service key; it does not stop the service first.
     */
    public void uninstall() throws RegistryException
    {
        Registry.removeRegistryKey(SERVICE_PREFIX + name);
    }

    /**
     * Runs the equivalent of 'net stop'
     */
    public void stop() throws InterruptedException, IOException
    {
        String[]    cmd = {"cmd.exe", "/c", "net", "stop", name};
        Process     p = Runtime.getRuntime().exec(cmd);

        p.waitFor();
        int         ret = p.exitValue();
        if (ret != 0)
        {
            System.err.println("Error running "+String.join(" ", cmd)+".  Return code: "+ret);
        }
    }

    /**
     * Runs the equivalent of 'net start'
     */
    public void start() throws InterruptedException, IOException
    {
        String[]    cmd = {"cmd.exe", "/c", "net", "start", name};
        Process     p = Runtime.getRuntime().exec(cmd);

        p.waitFor();
        int         ret = p.exitValue();
        if (ret != 0)
        {
            System.err.println("Error running "+String.join(" ", cmd)+".  Return code: "+ret);
        }
    }

    
    public boolean isInstalled()
    {
        return Registry.keyExists(SERVICE_PREFIX+name);
    }
}
