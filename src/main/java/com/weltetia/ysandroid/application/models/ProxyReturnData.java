/*
 * Generic result wrapper that carries either a payload or an error message, with hasError()
 * telling whether the error constructor was used.
 */
package com.weltetia.ysandroid.application.models;

public class ProxyReturnData<T>
{
    private T data = null;
    private String error = "";
    private boolean error_detected = false;

    public ProxyReturnData()
    {
        data = null;
        error = "";
        error_detected = false;
    }

    /**
     * A null payload writes a message into error but leaves error_detected false, so hasError()
     * returns false and getData() returns null.
     */
    public ProxyReturnData(T data)
    {
        if(data == null)
        {
            error = "Current object is not parsable (null)";
        }
        else
        {
            this.data = data;

        }
    }

    public ProxyReturnData(String error)
    {
        this.error = error;
        error_detected = true;
    }

    public T getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    public boolean hasError()
    {
        return error_detected;
    }
}
