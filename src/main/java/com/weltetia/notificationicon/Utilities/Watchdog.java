/*
 * A thread that runs a callback once if reset is not called within timeout milliseconds: run polls
 * every 50 ms, measures the time since construction or the last reset, and exits after firing or
 * after kill.
 */
package com.weltetia.notificationicon.Utilities;

public class Watchdog extends Thread {
    private long startTime = 0;
    private long currentTimeout = 0;
    private long timeout = 0;
    private final Runnable runnable;
    private boolean stop = false;

    public Watchdog(long timeout, Runnable runnable) {
        startTime = System.currentTimeMillis();
        this.timeout = timeout;
        this.runnable = runnable;
    }

    public void reset() {
        synchronized (this) {
            startTime = System.currentTimeMillis();
        }
    }

    public void kill() {
        synchronized (this) {
            stop = true;
        }
    }

    @Override
    public void run() {
        this.setName("WatchdogThread");

        while (true) {
            synchronized (this) {
                if (stop) {
                    break;
                }
                currentTimeout = System.currentTimeMillis() - startTime;
            }

            // The callback runs on this thread; with timeout 1000 it fires about 1000 to 1050 ms
            // after the last reset.
            if (currentTimeout > timeout) {
                runnable.run();

                break;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
