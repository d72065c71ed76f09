/*
 * Stand-in for a Bluetooth printer (the device at the far end of the app's RFCOMM link): the common
 * part of the fiscal and POS stand-ins. It is given the two streams of a link (what the app writes,
 * what the app reads), keeps every byte the app sent, and hands each chunk to the printer, which
 * answers on the app's stream. Plain Java: the test side plugs the streams of the host's socket in.
 */
package com.weltetia.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public abstract class PrinterStandIn {
    /** The printers' code page. */
    public static final Charset CP1251 = Charset.forName("windows-1251");

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean closed = false;

    /** Serves one link on its own thread until the app closes it or close() is called. */
    public void attach(InputStream fromApp, OutputStream toApp) {
        Thread thread = new Thread(() -> serve(fromApp, toApp), getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops serving; the app then finds the link gone. */
    public void close() {
        closed = true;
    }

    /** Every byte the app sent so far. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    private void serve(InputStream in, OutputStream out) {
        byte[] chunk = new byte[1024];
        while (!closed) {
            int n;
            try {
                n = in.read(chunk);
            } catch (IOException e) {
                // A pipe reports that the thread which wrote last has ended; the link itself is
                // still open, and the next writer may be another thread.
                if ("Write end dead".equals(e.getMessage()) || "Pipe broken".equals(e.getMessage())) {
                    pause();
                    continue;
                }
                return;
            }
            if (n < 0) return;
            byte[] bytes = Arrays.copyOf(chunk, n);
            synchronized (this) {
                received.write(bytes, 0, n);
            }
            try {
                answer(bytes, out);
                out.flush();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** Takes a chunk the app sent and writes the printer's answer, if any. */
    protected abstract void answer(byte[] bytes, OutputStream out) throws IOException;
}
