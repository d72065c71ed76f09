package com.weltetia.ysandroid;

import java.util.ArrayList;

/**
 * A warehouse with its tills, as listed by warehouse/get-warehouse-and-kasa-data.
 */
public class SubsAndKasa {

    private final int sub_id;
    private final int sub_fa;
    private final int sub_rf;
    private final String sub_name;
    private ArrayList<kasadescr_info> kasadescr_info = new ArrayList<>();

    public SubsAndKasa(int sub_id, int sub_fa, int sub_rf, String sub_name) {
        this.sub_id = sub_id;
        this.sub_fa = sub_fa;
        this.sub_rf = sub_rf;
        this.sub_name = sub_name;
    }

    public int getId() {
        return sub_id;
    }

    public String getName() {
        return sub_name;
    }

    public ArrayList<kasadescr_info> getKasadescr_info() {
        return kasadescr_info;
    }

    public void setKasadescr_info(ArrayList<kasadescr_info> kasadescr_info) {
        this.kasadescr_info = kasadescr_info;
    }
}
