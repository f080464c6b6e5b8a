package ca.pelvirex.util.io;

import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;

import java.io.IOException;

public class NativeConsoleApplication extends Application implements ConsoleEventListener {
    private ConsoleReader reader = new ConsoleReader();
    private boolean alive = false;

    private ConsoleEventListener listener = this;

    private String currLine = "";

    public NativeConsoleApplication() {
        super("Console based application");
    }

    static {
        Application.mainClass = NativeConsoleApplication.class;
    }

    /**
     * Collects characters until a carriage return (13) and passes the line to the listener, this
     * application unless a subclass overrides its methods. A -1 from read (end of input) or an
     * IOException ends the run.
     */
    protected void run(ArgumentContext ctx) throws Throwable {
        alive=true;
        try {
            while(alive) {
                int read = reader.read();
                if(read == -1) {
                    alive = false;
                }
                else if(read == 13) {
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

    public void onReadLine(String line) {
        System.out.println("Read line: " + line);
    }

    public void onUp() {
    }

    public void onDown() {
    }
}
