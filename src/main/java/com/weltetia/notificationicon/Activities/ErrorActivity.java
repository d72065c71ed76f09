/*
 * Shows the application's error log, from GlobalData.readLog, as HTML in a WebView. The log is
 * read again on each resume, so entries written while the screen was hidden appear. The delete
 * button clears the log file and shows it again.
 */
package com.weltetia.notificationicon.Activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.R;

public class ErrorActivity extends AppCompatActivity implements View.OnClickListener
{
    private WebView logMessage;
    private ImageView clearLogButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        //assign variables
        logMessage = findViewById(R.id.activity_error_main_text);
        clearLogButton = findViewById(R.id.activity_error_delete);

        //clear log button click event
        clearLogButton.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        readErrorLog();
        super.onResume();
    }

    private void readErrorLog()
    {
        //read and display previous error log
        logMessage.loadData(GlobalData.readLog(), "text/html; charset=utf-8", "UTF8");
    }

    @Override
    public void onClick(View v)
    {
        if (clearLogButton.getId() == v.getId())
        {
            //delete log and display information again
            GlobalData.clearLogFile();
            // Reloading right after clearing shows whatever readLog now returns for the cleared
            // file.
            readErrorLog();
        }
    }
}
