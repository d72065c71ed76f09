/*
 * Collects keystrokes from a scanner that types like a keyboard into a text buffer, and hands the
 * buffer to onBarcodeScanned when Enter is released, then clears it for the next scan.
 */
package com.weltetia.ysandroid.application.barcode_scanners;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.interfaces.HIDBarcodeListener;

public class HIDBarcodeScannerActivity extends AppCompatActivity implements HIDBarcodeListener
{
    /**
     * Characters gathered since the last Enter; only dispatchKeyEvent reads or changes it.
     */
    private String barcode = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Key-down events fall to default and reach normal handling; key-up and multiple-character
        // events are consumed here, even key-ups that add nothing to the buffer.
        switch (event.getAction()) {
            case KeyEvent.ACTION_UP:
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    this.onBarcodeScanned(barcode);
                    barcode = "";
                }
                else
                {
                    if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
                        // Only key-ups of 0 to 9 are kept, so single key-ups spelling "12A3" leave
                        // "123" in the buffer.
                        barcode += (char) event.getUnicodeChar();
                    }
                }
                break;
            case KeyEvent.ACTION_MULTIPLE:
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    barcode += event.getCharacters();
                }
                break;
            default:
                return super.dispatchKeyEvent(event);
        }

        // Return true to indicate that the event has been handled
        return true;

    }

    @Override
    public void onBarcodeScanned(String barcode) {
    }
}
