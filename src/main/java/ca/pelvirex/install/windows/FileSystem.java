/*
 * Locates Windows shell folders from environment variables and creates folders and startup
 * shortcuts beneath the all-users Start Menu. createStartMenuGroup and addStartupItem both resolve
 * their paths through getAllUserStartMenu. Both therefore fail with FileNotFoundException when
 * ALLUSERSPROFILE is unset or its Start Menu folder is absent.
 */
package ca.pelvirex.install.windows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileSystem
{
    public static File getAllUserStartMenu() throws FileNotFoundException
    {
        String profileRoot = System.getenv("ALLUSERSPROFILE");
        if (profileRoot != null)
        {
            File   startMenu = new File(new File(profileRoot), "/Start Menu");
            if (!startMenu.exists())
            {
                throw new FileNotFoundException("Unsupported platform: Could not find " +
                                startMenu.getAbsolutePath());
            }
            return startMenu;
        }
        throw new FileNotFoundException("Unsupported platform: " +
                "Could not find %ALLUSERSPROFILE% environment variable.");
    }

    public static File getUserDesktop()
    {
        String hdrv = System.getenv("HOMEDRIVE"), hpath = System.getenv("HOMEPATH");

        return new File(hdrv+hpath,"Desktop");
    }

    public static File createStartMenuGroup(String name) throws FileNotFoundException
    {
        File    programsRoot = new File(getAllUserStartMenu(),"/Programs");

        if (!programsRoot.exists())
        {
            programsRoot.mkdirs();
        }
        // Existing folders are reused, so a repeated call with the same name returns the same
        // directory.
        programsRoot = new File(programsRoot, name);
        if (!programsRoot.exists())
        {
            programsRoot.mkdirs();
        }
        return programsRoot;
    }

    public static void addStartupItem(String name, File src, String desc) throws IOException
    {
        File    startupDir = new File(getAllUserStartMenu(),"/Programs/startup");

        if (!startupDir.exists())
        {
            startupDir.mkdirs();
        }
        Shortcut    shortcut = new Shortcut(src);
        shortcut.desc = desc;
        // The shortcut file is the given name plus ".lnk", so "Tool" becomes Tool.lnk in
        // Programs/startup.
        shortcut.write(new File(startupDir,name+".lnk"));
    }
}
