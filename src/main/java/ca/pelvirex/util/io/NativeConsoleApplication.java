package ca.pelvirex.util.io;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;

import java.io.IOException;

public class NativeConsoleApplication extends Application {
    private ConsoleReader reader = new ConsoleReader();
    private boolean alive = false;

    private ConsoleEventListener listener;

    private String currLine = "";

    public NativeConsoleApplication() {
        super("Console based application");
    }

    static {
        Application.mainClass = NativeConsoleApplication.class;
    }

    /**
     * Collects characters until a carriage return (13) and passes the line to the listener.
     * listener is never assigned here, so it is null unless set elsewhere. A -1 from read would be
     * appended as a character, and the loop never ends because alive stays true. An IOException
     * ends the run.
     */
    protected void run(ArgumentContext ctx) throws Throwable {
        alive=true;
        try {
            while(alive) {
                int read = reader.read();
                if(read == 13) {
                    listener.onReadLine(currLine);
                    currLine = "";
                }
                else {
                    currLine+=(char)read;
                }
            }
        } catch (IOException e) {
            System.out.println("IOException reading input, bombing.");
        }
        
    }

}
