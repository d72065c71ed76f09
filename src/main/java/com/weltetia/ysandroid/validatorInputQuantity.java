/*
 * Flags quantities of 1,000,000,000 or more with an error message; error is "" otherwise.
 */
package com.weltetia.ysandroid;

import java.text.DecimalFormat;

public class validatorInputQuantity {
    public double quantity;
    public String error;

    public validatorInputQuantity(double eQuantity) {
        this.quantity = eQuantity;
        DecimalFormat dc = new DecimalFormat("0.0000");
        if (this.quantity >= 1000000000) {
            error = "Въведено е по-голямо количество от позволеното. ";
        }
        else {
            error = "";
        }
    }
}
