/*
 * Masks an EditText into a DD/MM/YYYY date as the user types. Each change strips all non-digits
 * and pads missing positions from the template "DDMMYYYY". Once eight digits are present, it
 * clamps month, year and day to valid values. It then rewrites the field and repositions the
 * cursor.
 */
package com.weltetia.ysandroid.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Calendar;

public class DateInputValidator implements TextWatcher {
    private final EditText input;
    private final Calendar cal = Calendar.getInstance();

    private String current = "";

    public DateInputValidator(EditText input) {
        this.input = input;
        this.input.addTextChangedListener(this);
        onTextChanged("", 0, 0, 0);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // setText below fires this listener again; comparing against current stops that from
        // recursing.
        if (!s.toString().equals(current)) {
            // The dot alternative removes dots too, so only digits remain.
            String userInput = s.toString().replaceAll("[^\\d.]|\\.", "");
            String cleanString = current.replaceAll("[^\\d.]|\\.", "");

            int cursorPos;
            int digitCount = cursorPos = userInput.length();

            // shift the cursor past the '/' separators already typed over
            for (int i = 2; i <= digitCount && i < 6; i += 2) {
                cursorPos++;
            }

            // Digits unchanged means only a separator was deleted, so step the cursor back one.
            if (userInput.equals(cleanString)) {
                cursorPos--;
            }

            String clean;
            if (userInput.length() < 8) {
                // Example: "123" becomes "123MYYYY", shown as "12/3M/YYYY" with the cursor at 4.
                clean = userInput + "DDMMYYYY".substring(userInput.length());
            } else {
                int day  = Integer.parseInt(userInput.substring(0,2));
                int mon  = Integer.parseInt(userInput.substring(2,4));
                int year = Integer.parseInt(userInput.substring(4,8));

                mon = mon < 1 ? 1 : Math.min(mon, 12);
                // Day set to 1 before changing month so a day like 31 cannot roll the calendar
                // into the next month.
                cal.set(Calendar.DATE, 1);
                cal.set(Calendar.MONTH, mon - 1);
                year = (year<1900) ? 1900 : (year<2999) ? year : 2999;
                cal.set(Calendar.YEAR, year);

                // Example: "31022023" gives February 2023, maximum 28, so it shows "28/02/2023";
                // leap years come from the calendar.
                day = Math.min(day, cal.getActualMaximum(Calendar.DATE));
                clean = String.format("%02d%02d%02d", day, mon, year);
            }

            clean = String.format("%s/%s/%s", clean.substring(0, 2), clean.substring(2, 4), clean.substring(4, 8));

            cursorPos = Math.max(cursorPos, 0);
            current = clean;
            input.setText(current);
            input.setSelection(Math.min(cursorPos, current.length()));
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
