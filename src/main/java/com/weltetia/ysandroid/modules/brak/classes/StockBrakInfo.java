/*
 * A plain data holder for one stock line: its stock id and name, quantity, sub_id, valuta code and
 * sign, partida id and name, best-before date and a separate string form, a validate string, a
 * buff_id, and three flags. The full constructor fills most fields at once, and getters and
 * setters read or replace them one by one; nothing here checks or derives any value.
 */
package com.weltetia.ysandroid.modules.brak.classes;

import java.util.Date;

public class StockBrakInfo {

    /**
     * These three flags are public, so callers can set them directly as well as through the
     * setters below; countable has no getter or setter and can only be read or set through the
     * field itself.
     */
    public int with_partida;
    public boolean countable;
    public int with_vhodyashtkontrol;

    private long stock_id;
    private double quantity;
    private int sub_id;
    private int valuta_code;
    private int partida_id;
    private String stock_name;
    private String valuta_sight;
    private String partida_name;
    /**
     * best_before_str is kept apart from best_before and nothing in this class derives one from
     * the other, so a caller that changes one must update the other itself; the full constructor
     * leaves it null.
     */
    private String best_before_str;
    private String validate;
    private int buff_id;

    public int getWith_vhodyashtkontrol() {
        return with_vhodyashtkontrol;
    }

    public void setWith_vhodyashtkontrol(int with_vhodyashtkontrol) {
        this.with_vhodyashtkontrol = with_vhodyashtkontrol;
    }

    public int getBuff_id() {
        return buff_id;
    }

    public void setBuff_id(int buff_id) {
        this.buff_id = buff_id;
    }

    /**
     * The no-arg constructor leaves every field at its Java default: 0 for numbers, false for
     * countable, null for strings and the date.
     */
    public StockBrakInfo(){}
    /**
     * Although it is declared between the constructors, best_before is an ordinary instance field
     * like the others.
     */
    private Date best_before;

    /**
     * The boxed parameters are unboxed on assignment, so passing null for quantity, sub_id,
     * valuta_code or partida_id throws NullPointerException; best_before_str and validate are not
     * set here and stay null.
     */
    public StockBrakInfo(long stock_id, String stock_name, Double quantity, Integer sub_id, Integer valuta_code, String valuta_sight
            , Integer partida_id, String partida_name, Date best_before, int with_partida, int with_vhodyashtkontrol, boolean countable) {
        // buff_id is set to 0 explicitly, which matches its default, so callers that need another
        // value must call setBuff_id afterwards.
        this.buff_id = 0;
        this.stock_id = stock_id;
        this.stock_name = stock_name;
        this.quantity = quantity;
        this.sub_id = sub_id;
        this.valuta_code = valuta_code;
        this.valuta_sight = valuta_sight;
        this.partida_id = partida_id;
        this.partida_name = partida_name;
        this.best_before = best_before;
        this.with_partida = with_partida;
        this.with_vhodyashtkontrol = with_vhodyashtkontrol;
        this.countable = countable;
    }

    public long getStock_id() {
        return stock_id;
    }

    public void setStock_id(long stock_id) {
        this.stock_id = stock_id;
    }

    public String getStock_name() {
        return stock_name;
    }

    public void setStock_name(String stock_name) {
        this.stock_name = stock_name;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public int getSub_id() {
        return sub_id;
    }

    public void setSub_id(int sub_id) {
        this.sub_id = sub_id;
    }

    public int getValuta_code() {
        return valuta_code;
    }

    public void setValuta_code(int valuta_code) {
        this.valuta_code = valuta_code;
    }

    public String getValuta_sight() {
        return valuta_sight;
    }

    public void setValuta_sight(String valuta_sight) {
        this.valuta_sight = valuta_sight;
    }

    public int getPartida_id() {
        return partida_id;
    }

    public void setPartida_id(int partida_id) {
        this.partida_id = partida_id;
    }

    public String getPartida_name() {
        return partida_name;
    }

    public void setPartida_name(String partida_name) {
        this.partida_name = partida_name;
    }

    public Date getBest_before() {
        return best_before;
    }

    public void setBest_before(Date best_before) {
        this.best_before = best_before;
    }

    public String getBest_before_str() {
        return best_before_str;
    }

    public void setBest_before_str(String best_before_str) {
        this.best_before_str = best_before_str;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public int getWith_partida() {
        return with_partida;
    }

    public void setWith_partida(int with_partida) {
        this.with_partida = with_partida;
    }
}
