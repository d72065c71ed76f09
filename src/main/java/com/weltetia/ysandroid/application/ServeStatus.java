/*
 * Builds a dialog that shows the configured main and backup server addresses from the global
 * server settings, with a red notice in place of any address that is empty. changeServerStatus
 * later reports a check result for one server by hiding its progress spinner and showing its ok or
 * failed icon. It finds those widgets through the dialog's window, so it needs the dialog returned
 * by showServerStatusDialog.
 */
package com.weltetia.ysandroid.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltetia.ysandroid.R;

public class ServeStatus
{
    public static AlertDialog showServerStatusDialog(Context pContext, Activity pActivity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
        LayoutInflater inflater = pActivity.getLayoutInflater();
        // Inflated with no parent, because the dialog supplies the container once setView is
        // called.
        View dialogView = inflater.inflate(R.layout.server_status_layout, null);

        // The names are crossed with the ids: backupServTitle is the main server's title and
        // mainServTitle is the backup's. Each missing-server notice therefore lands in its own
        // section.
        TextView mainServTitle = dialogView.findViewById(R.id.backupServerSettingsTitle);
        TextView backupServTitle = dialogView.findViewById(R.id.mainServerSettingsTitle);
        TextView mainServSettings = dialogView.findViewById(R.id.mainServerSettings);
        TextView backupServSettings = dialogView.findViewById(R.id.backupServerSettings);

        // An empty main IP turns its title into a red notice and hides the address line. Otherwise
        // the address line shows "ip : port".
        if(GlobalSettings.ServerSettings.getIpAddress().length() == 0)
        {
            backupServTitle.setTextColor(Color.RED);
            backupServTitle.setText("Няма настроен основен сървър!");
            mainServSettings.setVisibility(View.GONE);
        }
        else
            mainServSettings.setText(GlobalSettings.ServerSettings.getIpAddress() + " : " + GlobalSettings.ServerSettings.getPort());
        // The same rule applies to the backup server, using its own IP and port.
        if(GlobalSettings.ServerSettings.getIpAddressBackup().length() == 0)
        {
            mainServTitle.setTextColor(Color.RED);
            mainServTitle.setText("Няма настроен резервен сървър!");
            backupServSettings.setVisibility(View.GONE);
        }
        else
            backupServSettings.setText(GlobalSettings.ServerSettings.getIpAddressBackup() + " : " + GlobalSettings.ServerSettings.getPortBackup());

        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * pIsMain picks the main or backup widget set. The spinner is hidden, then pIsOk chooses
     * between the ok icon and the failed icon.
     */
    public static void changeServerStatus(AlertDialog pDialog, boolean pIsMain, boolean pIsOk)
    {
        if (pIsMain)
        {
            ProgressBar mProgressBar = pDialog.getWindow().findViewById(R.id.working);
            mProgressBar.setVisibility(View.GONE);
            if(pIsOk)
            {
                ImageView mImageView = pDialog.getWindow().findViewById(R.id.ok);
                mImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                ImageView mImageView = pDialog.getWindow().findViewById(R.id.failedMain);
                mImageView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            ProgressBar mProgressBar = pDialog.getWindow().findViewById(R.id.workingBackup);
            mProgressBar.setVisibility(View.GONE);
            if(pIsOk)
            {
                ImageView mImageView = pDialog.getWindow().findViewById(R.id.okBackup);
                mImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                ImageView mImageView = pDialog.getWindow().findViewById(R.id.failedBackup);
                mImageView.setVisibility(View.VISIBLE);
            }
        }
    }
}
