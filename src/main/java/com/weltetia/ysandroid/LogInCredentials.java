/*
 * Immutable holder of a user id, a user name and a password for a login.
 */
package com.weltetia.ysandroid;

public class LogInCredentials {

    private final int userID;
    private final String user;
    private final String pass;

    public int getUserID() {
        return userID;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    /**
     * Without an id, userID is set to 0.
     */
    public LogInCredentials(String user, String pass) {
        this.userID = 0;
        this.user = user;
        this.pass = pass;
    }

    public LogInCredentials(int userID, String user, String pass) {
        this.userID = userID;
        this.user = user;
        this.pass = pass;
    }
}
