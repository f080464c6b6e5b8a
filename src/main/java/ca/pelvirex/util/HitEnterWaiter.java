package ca.pelvirex.util;

import java.io.IOException;

/**
 * Class that will wait the given number of seconds for reading a enter char. The read happens
 * on a separate daemon thread, which reads only once input is there and is interrupted when the
 * wait ends, so it neither holds the program open nor takes later input.
 */
public class HitEnterWaiter implements Runnable {

    private int sToWait;
    private int read;

    public HitEnterWaiter(int sToWait) {
        this.sToWait = sToWait;
    }

    // @return true if user hit enter
    public boolean waitForEnter() {
        Thread th = new Thread(this);
        th.setDaemon(true);
        th.start();
        synchronized (this) {
            try {
                // Counts down about once a second, printing the seconds left; a notify from the
                // reader ends it early.
                int count = sToWait;
                long total = 0;
                while (total < sToWait) {
                    this.wait(1000);
                    if (total < sToWait) {
                        System.out.print(count-- + " ");
                        System.out.flush();
                    }
                    total++;
                }// end wait loop
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        th.interrupt();
        // True when the read returned a non-zero byte; input that is already at its end has nothing
        // to read, so it counts as no enter.
        return read != 0;
    }

    public void run() {
        read = 0;
        try {
            while (System.in.available() == 0)
                Thread.sleep(100);
            read = System.in.read();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            return;
        }
        // Setting this to zero ends the countdown loop in waitForEnter().
        sToWait = 0;
        synchronized (this) {
            this.notifyAll();
        }
    }
}
