package ca.pelvirex.install.windows;

import ca.beq.util.win32.registry.RegistryException;
import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;

import java.io.File;

/**
 * Utility functions for setting values in the Windows Registry
 */
public class Registry
{
    /**
     * The windows "add/remove programs" registry key.
     */
    public static class InstallKey
    {
        public RegistryKey  base;

        /**
         * Opens or creates the Uninstall\<name> key under HKEY_LOCAL_MACHINE and sets DisplayName
         * to name at once, so even an empty entry has a label.
         */
        public InstallKey(String name) throws RegistryException
        {
            base = getRegistryKey("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+name);
            setDisplayName(name);
        }
        
        public void setDisplayName(String name) throws RegistryException
        {
            setRegistryValue(base, "DisplayName", name);
        }

        public void setUninstallCommand(String cmd) throws RegistryException
        {
            setRegistryValue(base, "UninstallString", cmd);
        }

        public void setDisplayVersion(String version) throws RegistryException
        {
            setRegistryValue(base, "DisplayVersion", version);
        }

        public void setDisplayIcon(String iconPath) throws RegistryException
        {
            setRegistryValue(base, "DisplayIcon", iconPath);
        }

        public void setPublisher(String publisher) throws RegistryException
        {
            setRegistryValue(base, "Publisher", publisher);
        }

        public void setHelpLink(String helpLink) throws RegistryException
        {
            setRegistryValue(base, "HelpLink", helpLink);
        }

        /**
         * Deletes the whole uninstall key for this program.
         */
        public void delete() throws RegistryException
        {
            removeKey(base);
        }
    }

    
    /**
     * Gets the registry key.  This call will create the key if it is missing.
     * @param name the key path
     * @return the corresponding Windows registry key
     */
    public static RegistryKey getRegistryKey(String name) throws RegistryException
    {
        // Relative paths default to HKEY_LOCAL_MACHINE.
        return getRegistryKey(RootKey.HKEY_LOCAL_MACHINE, name);
    }


    /**
     * Gets the registry key.  This call will create the key if it is missing.
     * @param topKey the top key.
     * @param name the key path
     * @return the corresponding Windows registry key
     */
    public static RegistryKey getRegistryKey(RootKey topKey, String name) throws RegistryException
    {
        RegistryKey key = new RegistryKey(topKey, name);
        if (!key.exists())
        {
            System.out.println("Creating registry key: "+topKey+"\\"+name);
            key.create();
        }
        return key;
    }

    /**
     * Sets the given key name and value to a string value.  Keys will be automatically created
     * if necessary.
     */
    public static void setRegistryValue(String keyName, String valueName, String value
                    ) throws RegistryException
    {
        setRegistryValue(RootKey.HKEY_LOCAL_MACHINE, keyName, valueName, value);
    }

    /**
     * Sets the given key name and value.  Keys will be automatically created
     * if necessary.
     */
    public static void setRegistryValue(RootKey topKey, String keyName, String valueName, Object value
                    ) throws RegistryException
    {
        // This repeats the create-if-missing steps of getRegistryKey so that the value has a key
        // to go in.
        RegistryKey key = new RegistryKey(topKey, keyName);
        if (!key.exists())
        {
            System.out.println("Creating registry key: "+topKey+"\\"+keyName);
            key.create();
        }
        setRegistryValue(key, valueName, value);
    }

    /**
     * Sets the given value.
     */
    public static void setRegistryValue(RegistryKey key, String valueName, Object value
                    ) throws RegistryException
    {
        RegistryValue   val;
        
        // Integer and Long keep their numeric forms; any other object, null included, is stored as
        // its string text, so null becomes "null".
        if (value instanceof Integer)
        {
            val = new RegistryValue(valueName, ((Integer)value).intValue());
        }
        else if (value instanceof Long)
        {
            val = new RegistryValue(valueName, ((Long)value).longValue());
        }
        else
        {
            val = new RegistryValue(valueName, ""+value);
        }
        System.out.println("Seting key: " + key+"\\"+valueName+"="+value);
        key.setValue(val);
        System.out.println("Set value "+key+"\\"+valueName+"="+value);
    }

    /**
     * Removes all values under the top key and all subkeys.
     * @param keyName the name of the key to remove
     */
    public static void removeRegistryKey(String keyName) throws RegistryException
    {
        removeRegistryKey(RootKey.HKEY_LOCAL_MACHINE, keyName);
    }

    /**
     * Removes all values under the top key and all subkeys.
     * @param keyName the name of the key to remove
     */
    public static void removeRegistryKey(RootKey topKey, String keyName) throws RegistryException
    {
        // This opens the key through getRegistryKey, which first creates the key if it is absent
        // and then deletes it.
        RegistryKey appKey = getRegistryKey(topKey, keyName);
        removeKey(appKey);
    }

    private static void removeKey(RegistryKey currKey) throws RegistryException
    {
        currKey.delete();
    }


    /**
     * Adds an appsetup style registry key (for windows add/remove programs).
     * @param name the program name shown in add/remove programs.
     */
    public static InstallKey addInstallKey(String name) throws RegistryException
    {
        return new InstallKey(name);
    }

    /**
     * Building the InstallKey creates the key and writes DisplayName before it is deleted.
     */
    public static void removeInstallKey(String name) throws RegistryException
    {
        new InstallKey(name).delete();
    }

    /**
     * Ensures the Explorer FileExts key exists; the handler and extensions are not used.
     * @param handler the program which would handle the files.
     * @param exts the file extensions for opening.
     */
    public static void registerFileHandler(File handler, String[] exts) throws RegistryException
    {
        getRegistryKey("Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\FileExts");
    }

    public static boolean keyExists(String name)
    {
        return keyExists(RootKey.HKEY_LOCAL_MACHINE, name);
    }

    public static boolean keyExists(RootKey topKey, String name)
    {
        // Checks existence without creating the key, unlike getRegistryKey.
        return new RegistryKey(topKey, name).exists();
    }
}
