/*
 * Routes a request by the value of one query parameter, op by default. When that parameter is
 * present the request goes to handleOp; otherwise it goes to handleDefault. Both base methods
 * answer 400, and because they are protected, subclasses can override them; getOpKey can be
 * overridden to use another parameter name.
 */
package ca.pelvirex.util.io.tiny.http;

import org.apache.log4j.Logger;

public class OperationBasedHandler extends TinyHTTPDRequestHandler {
    
    private static final Logger log = Logger.getLogger(OperationBasedHandler.class); 
    
    @Override
    protected void handleRequest(HTTPRequest request, HTTPResponse resp) {
        try {
            // getQueryParamValue throws rather than returning null, so an absent op goes to
            // handleDefault from the catch.
            String op = request.getQueryParamValue(getOpKey());
            if (op != null) {
                handleOp(op, request, resp);
            } else {
                handleDefault(request, resp);
            }
        } catch (NoSuchParamException e) {
            handleDefault(request, resp);
        }
    }

    /**
     * Escaping op keeps text that arrived in the query from being read as markup in the reply.
     */
    protected void handleOp(String op, HTTPRequest request, HTTPResponse resp) {
        resp.setCode(HTTPResponse.CODE_BAD_REQUEST);
        resp.setBody("Unhandled operation: " + escapeHtml(op));
        log.info("Unhandled operation: " + op);
    }

    protected void handleDefault(HTTPRequest request, HTTPResponse resp) {
        resp.setCode(HTTPResponse.CODE_BAD_REQUEST);
        resp.setBody("No operation given");
        log.info("Bad request");
    }

    /**
     * Parameter name looked up by handleRequest; e.g. ?op=list passes the string list to handleOp.
     */
    public String getOpKey() {
        return "op";
    }

    /**
     * Same entity escaping as in HTTPErrorHandler: five special characters are replaced, and null
     * is printed as null.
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
    

}
