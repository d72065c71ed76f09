/*
 * Immutable set of connection and login settings, holding the client code, server, database path,
 * user credentials and login address. All values are fixed in the constructor and read back
 * through getters, with no checks or defaults.
 */
package com.weltetia.ysandroid.application.models;

public class LogInData
{
    private final String client_code;
    private final String server;
    private final String database_path;
    private final String user_name;
    private final String password;
    private final String login_ip;
    private final String login_path;

    /**
     * Each argument is stored as given, and a null passes through unchanged to its getter.
     */
    public LogInData(String client_code, String server, String database_path, String user_name, String password, String login_ip, String login_path)
    {
        this.client_code = client_code;
        this.server = server;
        this.database_path = database_path;
        this.user_name = user_name;
        this.password = password;
        this.login_ip = login_ip;
        this.login_path = login_path;
    }

    public String getClient_code() {
        return client_code;
    }

    public String getServer() {
        return server;
    }

    public String getDatabase_path() {
        return database_path;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getPassword() {
        return password;
    }

    public String getLogin_ip() {
        return login_ip;
    }

    public String getLogin_path() {
        return login_path;
    }
}
