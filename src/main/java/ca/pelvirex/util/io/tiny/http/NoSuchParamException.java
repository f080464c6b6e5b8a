/*
 * Checked exception thrown by HTTPRequest.getQueryParamValue for a query parameter that was not
 * sent, with the parameter's name in the message.
 */
package ca.pelvirex.util.io.tiny.http;

public class NoSuchParamException extends Exception {

    public NoSuchParamException(String paramName) {
        super("No such param: " + paramName);
    }

}
