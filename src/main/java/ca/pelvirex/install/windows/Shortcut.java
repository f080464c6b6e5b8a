/*
 * The public fields are set between construction and write. Any field left at null or -1 produces
 * no script line, so only the destination and target path are always written. The script is then
 * run through cmd.exe.
 */
package ca.pelvirex.install.windows;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Creates a Windows shortcut by running a generated VBScript
 */
public class Shortcut
{
    /**
     * Values for the style field, which write emits as SC.windowstyle.
     */
    public static final int STYLE_HIDDEN = 0, STYLE_MINIMIZED = 2, STYLE_MAXIMIZED = 3;
    
    private final String         target;
    public String   hotkey = null, 
                    desc = null;
    // -1 leaves the window style unset
    public int      style = -1;
    public File     workingDir = null;

    public Shortcut(File target)
    {
        // A File target is stored as its absolute path, so a relative file resolves against the
        // current working directory.
        this(target.getAbsolutePath());
    }
    
    public Shortcut(String target)
    {
        this.target = target;
    }

    public void write(File dest) throws IOException
    {
        File        scriptFile = File.createTempFile("shortcut", ".vbs");
        PrintWriter out = new PrintWriter(new FileWriter(scriptFile));
        
        out.println("Set WS = CreateObject(\"Wscript.Shell\")");
        out.println("Set SC = WS.CreateShortcut(\""+dest.getAbsolutePath()+"\")");
        out.println("SC.TargetPath = \""+target+"\"");
        if (workingDir != null)
        {
            out.println("SC.WorkingDirectory = \""+workingDir.getAbsolutePath()+"\"");
        }
        if (hotkey != null)
        {
            out.println("SC.HotKey = \""+hotkey+"\"");
        }
        if (style != -1)
        {
            out.println("SC.windowstyle="+style);
        }
        out.println("SC.Save");
        out.flush();
        out.close();
        
        String[]  cmd = {"cmd.exe", "/c", scriptFile.getAbsolutePath()};
        System.out.println("Installing shortcut with: "+String.join(" ", cmd));
        // exec starts the script without waiting for it, so the .lnk file may not exist yet when
        // write returns.
        Runtime.getRuntime().exec(cmd);
    }
}
