/*
 * Parses one HTTP request head from a reader, all in the constructor. The request line is split
 * into method, target and version, the target's query into a parameter map, and the following
 * lines into a header map. An instance therefore either holds a parsed head or construction failed
 * with ParseException, and the getters only read the stored fields. The reader is left just after
 * the blank separator line, so any body stays unread.
 */
package ca.pelvirex.util.io.tiny.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class HTTPRequest {
    
    private static Logger log = Logger.getLogger(HTTPRequest.class);
    private String method;
    private String query;
    private String ver;
    /**
     * Header names are kept as sent, case included, and a repeated header keeps only its last
     * value.
     */
    private Map<String,String> headerByName = new HashMap<String,String>();
    private Map<String,String> queryParams = new HashMap<String,String>();
    
    public HTTPRequest(BufferedReader inReader) throws IOException, ParseException {
        
        
        String line = inReader.readLine();
        log.debug("Read: " + line);
        if (line == null) {
            throw new ParseException("Empty request", 0);
        }
        int pos = line.indexOf(" ");
        if (pos == -1) {
            throw new ParseException("Expected method in: " + line, 0);
        }
        // The method is upper-cased, so get and GET compare equal; the rest of the line is kept
        // for target and version.
        method = (line.substring(0,pos)).toUpperCase();
        line = line.substring(pos+1);
        pos = line.indexOf(" ");
        if (pos == -1) {
            throw new ParseException("Expected file and ver in: " + line, 0);
        }
        query = (line.substring(0,pos));
        pos = query.indexOf("?");
        // Example: for /a?x=1&y the ? is at index 2, substring(3) is x=1&y, and the split gives
        // x=1 and y.
        String[] parms = query.substring(pos+1).split("&");
        for (int i=0; i<parms.length; i++) {
            pos = parms[i].indexOf("=");
            if (pos != -1) {            
                // Only the first = splits, so k=a=b maps k to a=b; values are stored without URL
                // decoding.
                queryParams.put(parms[i].substring(0,pos),parms[i].substring(pos+1));
            } else {
                // A name sent without = is stored with the empty string as its value.
                queryParams.put(parms[i],"");
            }
        }
        
        // The version is everything after the second space of the request line, e.g. HTTP/1.1.
        ver = line.substring(line.indexOf(" ")+1);
        
        line = inReader.readLine();
        // Headers are read until a blank line or the end of input; a header line without ": " is
        // a ParseException.
        while (line != null && line.trim().length() > 0) {
            log.debug("Read: " + line);
            pos = line.indexOf(": ");
            if (pos == -1) {
                throw new ParseException("Expected header in: " + line, 0);
            }
            // The separator is a colon followed by a space: Host: x stores Host mapped to x.
            headerByName.put(line.substring(0,pos), line.substring(pos+2));
            line = inReader.readLine();
        }
        
    }

    public Set<String> getHeaderNames() {
        return headerByName.keySet();
    }
    
    public String getHeaderValue(String name) {
        return headerByName.get(name);
    }

    public String getMethod() {
        return this.method;
    }

    public String getQueryString() {
        return this.query;
    }

    /**
     * The path part of the target before any ?, e.g. /a for /a?x=1.
     */
    public String getFile() {
        int pos = query.indexOf("?");
        if (pos == -1) {
            return query;
        }
        return (query.substring(0,pos));
    }

    public String getHost() {
        return getHeaderValue("Host");
    }

    /**
     * A parameter sent with no = is present with value "" and is returned; only a name never sent
     * throws.
     */
    public String getQueryParamValue(String paramName) throws NoSuchParamException {
        
        String val = queryParams.get(paramName);
        
        if (val == null) {
            throw new NoSuchParamException(paramName);
        }
        
        return val;
    }

}
