/*
 * Holds one payment choice for a sale. The mode (cash, bank, card or raznos) is fixed by which
 * constructor is called. Each constructor fills only the fields of its mode, and the getters check
 * payMode, so fields of other modes read as zero. The cash sum is capped when it is read, against
 * the running total from SellData's table info, so its result can change as the table changes.
 */
package com.weltetia.ysandroid.modules.sale.data;

import com.weltetia.ysandroid.modules.sale.SellData;

public class PaymentData {

    /**
     * Each constant carries the same number that getPaymentType returns for that mode: 0, 1, 2 and
     * 4.
     */
    public enum PayMode {
        Cash(0),
        Bank(1),
        Card(2),
        Raznos(4);

        private int value;

        PayMode(int iValue) {
            this.value = iValue;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    };

    private double cash_payed = 0;
    private boolean cash_can_prepay = false;

    private int bank_id = 0;

    private int card_paymentType = 0;
    private double card_payed_bank = 0;
    private double card_payed_cash = 0;
    private double card_payed_raznos = 0;

    private final PaymentData.PayMode payMode;

    /**
     * Starts false, and no constructor sets it; it changes only through setFiscal.
     */
    private boolean fiscal = false;

    public PaymentData(double cash_payed, double cash_currentSum, boolean cash_can_prepay) {
        this.cash_payed = cash_payed;
        this.cash_can_prepay = cash_can_prepay;
        this.payMode = PaymentData.PayMode.Cash;
    }

    /**
     * Card-style payment split into bank, cash and raznos parts. Any positive raznos part switches
     * the mode to Raznos: raznos 0.01 gives Raznos, and then the card getters below return 0.
     */
    public PaymentData(int card_paymentType, double card_payed_bank, double card_payed_cash, double card_payed_raznos) {
        this.card_paymentType = card_paymentType;
        this.card_payed_bank = card_payed_bank;
        this.card_payed_cash = card_payed_cash;
        this.card_payed_raznos = card_payed_raznos;

        if (card_payed_raznos > 0) {
            this.payMode = PaymentData.PayMode.Raznos;
        } else {
            this.payMode = PaymentData.PayMode.Card;
        }
    }

    public PaymentData(int bank_id, String bank_name) {
        this.bank_id = bank_id;
        this.payMode = PaymentData.PayMode.Bank;
    }

    public int getPaymentType() {
        int result = 0;
        switch (payMode) {
            case Cash:
                result = 0;
                break;

            case Bank:
                result = 1;
                break;

            case Card:
                result = 2;
                break;

            case Raznos:
                result = 4;
                break;
        }

        return result;
    }

    /**
     * Cash mode returns the amount paid, cut down to the current table total unless prepayment is
     * allowed. Paid 50 against a total of 30 gives 30, or 50 with cash_can_prepay. Card mode
     * returns the cash part, and Bank and Raznos return 0.
     */
    public double getPaymentSum() {
        double result = 0;

        switch (payMode) {
            case Cash: {
                double sum = SellData.getTableInfo().GetTotalSum();
                result = cash_payed;
                if (!cash_can_prepay) {
                    if (result > sum)
                        result = sum;
                }
                break;
            }

            case Bank:
                break;

            case Card:
                result = card_payed_cash;
                break;

            case Raznos:
                break;
        }

        return result;
    }

    /**
     * Returns 0 in every mode but Bank, while getBank_id below returns the stored id without that
     * check.
     */
    public int getBankId() {
        if (payMode == PaymentData.PayMode.Bank) {
            return bank_id;
        } else {
            return 0;
        }
    }

    public int getCardPaymentType() {
        if (payMode == PaymentData.PayMode.Card) {
            return card_paymentType;
        } else {
            return 0;
        }
    }

    /**
     * The bank part of a Card payment; it is 0 in every other mode, Raznos included.
     */
    public double getCardPaySum() {
        if (payMode == PaymentData.PayMode.Card) {
            return card_payed_bank;
        } else {
            return 0;
        }
    }

    public int getBank_id() {
        return bank_id;
    }

    public boolean isFiscal() {
        return fiscal;
    }

    public void setFiscal(boolean fiscal) {
        this.fiscal = fiscal;
    }
}
