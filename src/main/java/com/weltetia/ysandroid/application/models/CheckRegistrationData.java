/*
 * Immutable registration details for a device: client number, machine name, unique number, server
 * and database.
 */
package com.weltetia.ysandroid.application.models;

public class CheckRegistrationData {
    private final String client_numb;
    private final String pc_name;
    private final String uniq_numb;
    private final String mServer;
    private final String mDatabase;

    public String getServer() { return mServer; }

    public String getDatabase() { return mDatabase; }

    /**
     * as_uniq_numb is accepted but not stored, so no getter returns it.
     */
    public CheckRegistrationData(String client_numb, String pc_name, String uniq_numb,
                                 @SuppressWarnings("unused") String as_uniq_numb, String Server, String Database) {
        this.client_numb = client_numb;
        this.pc_name = pc_name;
        this.uniq_numb = uniq_numb;
        mServer = Server;
        mDatabase = Database;
    }

    public String getClient_numb() {
        return client_numb;
    }

    public String getPc_name() {
        return pc_name;
    }

    public String getUniq_numb() {
        return uniq_numb;
    }
}
