/*
 * Keeps one appending writer on a single text log file in the app's log directory, with static
 * helpers to add timestamped lines, report the file size and delete the file. Each helper goes
 * through getInstance, which builds the writer lazily and builds it again once the file has gone
 * missing. If building fails, the helpers do nothing: add skips, the size is 0 and delete returns
 * false.
 */
package com.weltetia.ysandroid.application.logging;

import com.weltetia.ysandroid.YsMobileApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogFile {
    /**
     * Volatile, so the double-checked creation in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile LogFile mInstance = null;
    public static final String mLogFileName = YsMobileApp.getLogFilePath() + File.separator + "YSAndroid.txt";
    private static File mLogFile = null;
    private BufferedWriter buffer = null;

    // конструктор
    private LogFile() throws Exception {
        File nf = new File(YsMobileApp.getLogFilePath());

        // The whole directory chain is made first, because createNewFile fails when the parent
        // directory is missing.
        if(!nf.exists())
            nf.mkdirs();

        mLogFile = new File(mLogFileName);

        synchronized (mLogFile) {
            if(!mLogFile.exists())
                mLogFile.createNewFile();

            // The writer opens in append mode, so lines written before a restart or a rebuild of
            // the instance are kept.
            buffer = new BufferedWriter(new FileWriter(mLogFile, true));
        }
    }

    // за използване на singleton
    private static LogFile getInstance() {
        // When the file no longer exists, for example after deleteLogFile, the instance is
        // dropped, so the block below makes a new directory, file and writer.
        if(mInstance != null)
            if(mLogFile != null && !mLogFile.exists())
                mInstance = null;

        if(mInstance == null)
            synchronized (LogFile.class) {
                if(mInstance == null)
                    try {
                        mInstance = new LogFile();
                    } catch (Exception e) { e.printStackTrace(); }
        }

        return mInstance;
    }

    // добавяне към текущия файл
    public static void add(String text) {
        LogFile logFileInstance = getInstance();

        if(logFileInstance == null)
            return;

        try {
            logFileInstance.buffer.append(getCurrentDateTime() + "-: " + text);
            logFileInstance.buffer.newLine();
            // Each line is flushed at once, so getFileSize sees the current length on disk.
            logFileInstance.buffer.flush();
        } catch (Exception e) { e.printStackTrace(); }
    }

    // връщане на текучия дата и час
    private static String getCurrentDateTime() {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Calendar c = Calendar.getInstance();

        return df.format(c.getTime());
    }

    // връща размера на текущия файл в bytes
    public static long getFileSize() {
        LogFile logFileInstance = getInstance();

        if(logFileInstance == null)
            return 0;

        return mLogFile.length();
    }

    // връща размера на текущия файл в KB или MB
    public static String getFileSizeText() {
        long lSize = getFileSize();
        DecimalFormat dec = new DecimalFormat("#.##");

        // Example: 1536 bytes is below 1048576 but at least 1024, so it shows as 1.5 KB; any size
        // under 1024 bytes, even 1000, shows as 0 KB.
        if(lSize >= 1024 * 1024)
            return String.format("%s MB", dec.format((double)lSize / (1024 * 1024)));
        else if(lSize >= 1024)
            return String.format("%s KB", dec.format((double)lSize / (1024)));
        else
            return "0 KB";
    }

    // изтрива текущия log файл
    public static boolean deleteLogFile() {
        if(getInstance() == null)
            return false;

        // getInstance has already set mLogFile; after the delete, the next helper call makes the
        // file again.
        return mLogFile.delete();
    }
}
