/*
 * Immutable record of a till: its own id, its stk id and its name.
 */
package com.weltetia.ysandroid;

/**
 * One till ("kasa") of a warehouse, as listed by warehouse/get-warehouse-and-kasa-data. The stk id
 * is what the client order finisher stores as its kasa id.
 */
public class kasadescr_info {

    private final int kasa_id;
    private final int stk_idnumb;
    private final String kasa_name;

    public kasadescr_info(int kasa_id, int stk_idnumb, String kasa_name) {
        this.kasa_id = kasa_id;
        this.stk_idnumb = stk_idnumb;
        this.kasa_name = kasa_name;
    }

    public int getId() {
        return kasa_id;
    }

    /**
     * Returns the stk id, not the till's own id that getId returns; the two must not be swapped.
     */
    public int getStk_id() {
        return stk_idnumb;
    }

    public String getName() {
        return kasa_name;
    }
}
