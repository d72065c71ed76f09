/*
 * Closes itself right after creation without setting a layout, so launching it shows no screen.
 */
package com.weltetia.notificationicon.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        finish();
    }
}
