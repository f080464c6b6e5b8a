/*
 * Writes a Janel launch descriptor as plain text lines. The main class comes first, then an
 * optional class path as a -Djava.class.path option, then one janel.main.argument line per
 * argument.
 */
package ca.pelvirex.install.windows;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This is a helper class for writing Janel launch descriptors.
 */
public class JanelLaunchDescriptor
{
    public String   classpath, mainClassName;

    public String[] arguments;

    /**
     * @param mainClassName the fully qualified main class name
     */
    public JanelLaunchDescriptor(String mainClassName)
    {
        this.mainClassName = mainClassName;
    }

    public void write(File file) throws IOException
    {
        // FileWriter replaces any existing content of the file rather than appending to it.
        PrintWriter out = new PrintWriter(new FileWriter(file));

        out.println("janel.main.class="+mainClassName);
        if (classpath != null)
        {
            out.println("-Djava.class.path="+classpath);
        }
        if (arguments != null)
        {
            // Arguments keep their array order, so {"a","b"} gives two argument lines, a then b.
            for(int i=0; i<arguments.length; i++)
            {
                out.println("janel.main.argument="+arguments[i]);
            }
        }
        out.flush();
        out.close();
    }
}
