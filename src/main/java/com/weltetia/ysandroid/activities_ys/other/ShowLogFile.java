/*
 * Shows the log file at LogFile.mLogFileName as HTML in a WebView, and rereads it each time the
 * screen resumes. onResume calls openLofFile, which turns every log line into a bold header
 * followed by a message block. Any of the three back controls closes the activity.
 */
package com.weltetia.ysandroid.activities_ys.other;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.logging.LogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ShowLogFile extends AppCompatActivity implements View.OnClickListener {

    private WebView logFileText;
    private LogFile logFile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_log_file);

        findViewById(R.id.bbBackArrowConf).setOnClickListener(this);
        findViewById(R.id.bbBackIcoConf).setOnClickListener(this);
        findViewById(R.id.bbBackTextConf).setOnClickListener(this);
        logFileText = findViewById(R.id.wvLogFileText);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The log is reread on every resume, not only on creation, so entries written while the
        // screen was hidden show up when the user returns.
        openLofFile();
    }

    private void openLofFile()
    {
        logFileText.setVisibility(View.VISIBLE);
        // The view is cleared before the file check, so a missing file leaves the view blank
        // instead of showing older contents.
        logFileText.clearView();
        StringBuilder contents = new StringBuilder("<html><body>");

        if (!new File(LogFile.mLogFileName).exists())
            return;

        try (BufferedReader reader = new BufferedReader(new FileReader(LogFile.mLogFileName)))
        {
            String line = reader.readLine();
            String message;
            while (line != null)
            {
                // Each log line is "<header>-:<message>"
                String[] errorElements = line.split("-:");
                message = errorElements.length > 1 ? errorElements[1].trim() : "";
                String lineElement = String.format("<br/><b>%s</b> <br/><div class='error_message'> %s </div>", errorElements[0], message);
                contents.append(lineElement).append('\n');
                line = reader.readLine();
            }

            contents.append("</body></html>");
            logFileText.loadDataWithBaseURL(null, contents.toString(), "text/html; charset=UTF-8", "UTF-8", null);
        } catch (IOException e)
        {
            // On a read error the page is never loaded, and the view stays as cleared.
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.bbBackArrowConf:
            case R.id.bbBackIcoConf:
            case R.id.bbBackTextConf:
                finish();
                break;
        }
    }
}
