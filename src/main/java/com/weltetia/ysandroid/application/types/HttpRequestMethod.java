/*
 * Lists the two HTTP request methods, GET and POST, as a type.
 */
package com.weltetia.ysandroid.application.types;

public enum HttpRequestMethod {
    GET, POST
}
