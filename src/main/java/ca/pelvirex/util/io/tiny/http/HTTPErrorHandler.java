/*
 * Renders an error response as an HTML page. Callers set a status code and a message, and
 * optionally a throwable, through the ErrorHandler setters; handleRequest then writes that code
 * and a page built from them into the response. The message and each line of the cause's trace
 * from StackUtil go through escapeHtml before they enter the markup.
 */
package ca.pelvirex.util.io.tiny.http;

import ca.pelvirex.java.util.StackUtil;
import ca.pelvirex.util.io.tiny.ErrorHandler;

public class HTTPErrorHandler extends TinyHTTPDRequestHandler implements
        ErrorHandler {

    /**
     * Status copied to the response by handleRequest. It stays until setCode is called again,
     * since setError does not touch it.
     */
    private int code;
    private String message;
    private Throwable cause;

    @Override
    protected void handleRequest(HTTPRequest request, HTTPResponse resp) {
        
        resp.setCode(code);
        
        // Example: code 404 with message a<b gives the title Error: 404 and the body text a&lt;b.
        String body = "<html><head><title>Error: " + this.code + "</title></head>" +
                "<body><b>Error " + this.code + "</b>: " + escapeHtml(this.message);
        
        if (this.cause != null) {
            body += "<p/><ul><code>";
            String stack = StackUtil.getStackTrace(this.cause, 10);
            // Each trace line is escaped and ended with <br/>, so the lines keep their breaks when
            // shown as HTML.
            String[] split = stack.split("\n");
            for (int i=0; i<split.length; i++) {
                body += escapeHtml(split[i]) + "<br/>";
            }
            body += "</code></ul>";
        }
        body += "</body></html>";
        
        resp.setBody(body);
        
        TinyHTTPDServer.log.info("Responding with error: " + code + ": " + message);
    }

    /**
     * Replaces the five characters with special meaning in HTML text and attributes by entities
     * and passes every other character through. String.valueOf turns null into the text null, so a
     * null message is shown as that word instead of failing.
     */
    private static String escapeHtml(String s) {
        String text = String.valueOf(s);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void setError(String msg) {
        this.message = msg;
        this.cause = null; // pooled: no stack trace left from an earlier error
    }

    @Override
    public void setError(String msg, Throwable t) {
        // Delegating clears cause first, so t must be assigned afterwards to be kept.
        setError(msg);
        this.cause = t;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public void setError(Throwable e) {
        // The throwable's own message becomes the text; when it has none, the page shows null.
        setError(e.getMessage(), e);        
    }
}
