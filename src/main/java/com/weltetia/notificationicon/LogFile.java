/*
 * Keeps an HTML-formatted error log in the app's internal storage, under a file name taken from
 * string resources. Constructing it ensures the file exists, and a newly created file first gets a
 * style block so later entries render styled. Each entry is a timestamp heading plus the message
 * in a styled div, appended through one shared write path. Reading returns the whole file as one
 * string, and clearing deletes and recreates it.
 */
package com.weltetia.notificationicon;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogFile {
    private final Context context;

    public LogFile(Context context) {
        this.context = context;
        createLogFile();
    }

    private void createLogFile() {
        File file = new File(context.getFilesDir(), context.getString(R.string.log_file_name));
        try {
            // createNewFile returns false when the file already exists, so the style block is
            // written only once per file.
            if(file.createNewFile()){
                addStylesToHtml();
            }
        } catch (IOException e) {
            // ignored: the log is optional
        }
    }

    public void clearLog(){
        context.deleteFile(context.getString(R.string.log_file_name));
        // Recreating right after deleting restores the style block for later entries.
        createLogFile();
    }

    private void addStylesToHtml(){
        String html_styles = "<style> .error_message { font-style: italic; padding-left:15px } </style>";
        write(html_styles);
    }

    //writing to app internal storage
    public void writeToLog(String error_msg) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String currentDateAndTime = sdf.format(Calendar.getInstance().getTime());
        String html_template = "<br/><b>%s</b> <br/><div class='error_message'> %s </div>";
        write(String.format(html_template, currentDateAndTime , error_msg ));
    }

    private void write(String data){
        FileOutputStream fos = null;
        try {
            // MODE_APPEND adds to the end instead of replacing, keeping the styles and earlier
            // entries.
            fos = context.openFileOutput(context.getString(R.string.log_file_name), Context.MODE_APPEND);
            fos.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Failures are only printed, so the caller never learns an entry was lost.
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    //reading from internal storage
    public String readLog (){
        FileInputStream fis = null;
        StringBuilder sb = new StringBuilder();
        try {
            fis = context.openFileInput( context.getString(R.string.log_file_name));

            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line terminators and none are re-added; entries rely on br tags
                // for breaks.
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis!=null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // On a missing or unreadable file, whatever was read so far, possibly nothing, is
        // returned.
        return sb.toString();
    }
}
