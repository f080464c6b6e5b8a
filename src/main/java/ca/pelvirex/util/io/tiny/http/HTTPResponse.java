/*
 * Holds a status code, content type, multi-valued headers and a body reader for an HTTP response.
 * The server fills it in through the setters and then writes it out, while the client constructors
 * copy status and headers from an HttpURLConnection. The body is held as a Reader, so whoever
 * reads it first drains it, whether that is getBodyAsString or the server's writer. A static table
 * maps codes to the reason phrases used in the status line.
 */
package ca.pelvirex.util.io.tiny.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPResponse {

    public static final int CODE_OK = 200;
    public static final String CODE_OK_DESC = "OK";
    public static final int CODE_NOT_FOUND = 404;
    public static final String CODE_NOT_FOUND_DESC = "Not Found";
    public static final int CODE_ERROR = 500;
    public static final String CODE_ERROR_DESC = "Server Error";
    public static final int CODE_BAD_REQUEST = 400;
    public static final String CODE_BAD_REQUEST_DESC = "Bad Request";


    /**
     * Static and shared by all responses; addCode adds entries to it or replaces them.
     */
    private static Map<Integer,String> descByCode = new HashMap<Integer,String>();

    public static void addCode(int code, String desc) {
        descByCode.put(code, desc);
    }


    static {
        descByCode.put(CODE_OK, CODE_OK_DESC);
        descByCode.put(CODE_NOT_FOUND, CODE_NOT_FOUND_DESC);
        descByCode.put(CODE_ERROR, CODE_ERROR_DESC);
        descByCode.put(CODE_BAD_REQUEST, CODE_BAD_REQUEST_DESC);
    }


    private Reader bodyReader=null;
    /**
     * getContentType returns this value, and the class has no setter for it.
     */
    private String contentType="text/html; charset=iso-8859-1";
    /**
     * Each name maps to a list, so repeated addHeader calls keep every value.
     */
    private Map<String,List<String>> headerByName = new HashMap<String,List<String>>();
    private int code=CODE_OK;
    public File cacheFile;

    public HTTPResponse() {
        
    }

    /**
     * Status and headers come from the connection, but the body is read from the cached file
     * instead of the network stream.
     */
    public HTTPResponse(File cacheFile, HttpURLConnection conn)
            throws IOException {
        this(conn);
        headerByName = conn.getHeaderFields();
        this.code = conn.getResponseCode();
        bodyReader = new FileReader(cacheFile);
        this.cacheFile = cacheFile;
    }

    public HTTPResponse(HttpURLConnection conn) throws IOException {
        // These headers come straight from the connection, so they reflect the remote server's
        // reply.
        headerByName = conn.getHeaderFields();
        this.code = conn.getResponseCode();
        bodyReader = new InputStreamReader(conn.getInputStream());
    }
    
    /**
     * Replaces any earlier body; the string is read back through a StringReader.
     */
    public void setBody(String body) {
        bodyReader = new StringReader(body);

    }

    public void setBodyFrom(Reader reader) {
        bodyReader = reader;
    }


    public void setBodyFrom(File body) throws FileNotFoundException {
        bodyReader = new BufferedReader(new FileReader(body));
    }

    public Reader getBodyReader() {
        return bodyReader;
    }

    /**
     * Appends rather than replaces, so adding Set-Cookie twice keeps both values.
     */
    public void addHeader(String name, String value) {
        List<String> values = headerByName.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            headerByName.put(name,values);
        }
        values.add(value);
    }

    public void setCode(int code) {
        this.code  = code;
    }

    public int getCode() {
        return code;
    }

    public String getContentType() {
        return contentType;
    }

    public Set<String> getHeaderNames() {
        return headerByName.keySet();
    }

    /**
     * Joins multiple values with commas and no spaces, e.g. values a and b give a,b. Returns null
     * for a name that has no entry.
     */
    public String getHeaderValueByName(String name) {
        List<String> values = headerByName.get(name);
        
        if (values != null) {
            String result = "";
            Iterator<String> i = values.iterator(); 
            while (i.hasNext()) {
                result += i.next();
                if (i.hasNext()) {
                    result += ",";
                }
            }
            return result;
        }
        return null;
    }

    public List<String> getHeaderValuesByName(String name) {
        return headerByName.get(name);
    }

    /**
     * Example: 404 gives Not Found, while 418 gives Unknown unless addCode has added it.
     */
    public String getCodeDesc() {
        String desc = descByCode.get(code);
        if (desc == null) {
            desc = "Unknown";
        }
        return desc;
    }

    /**
     * Writes one line per header as name: followed by the value list's toString, e.g. X: [a, b],
     * with no final newline.
     */
    @Override
    public String toString() {
        String result = "";
        for (Iterator<String> i = getHeaderNames().iterator(); i.hasNext();) {
            String hdr = i.next();
            result += hdr + ": " + headerByName.get(hdr);
            if (i.hasNext()) {
                result += "\n";
            }
        }
        return result;
    }

    /**
     * Reads line by line and appends \n to each line, so CRLF endings become \n and a body without
     * a trailing newline gains one. It drains the body reader and does not close it.
     */
    public String getBodyAsString() throws IOException {
        String bodyStr = "";
        BufferedReader in = new BufferedReader(getBodyReader());
        String read = in.readLine();
        while (read != null) {
            bodyStr += read + "\n";
            read = in.readLine();
        }
        return bodyStr;
    }
    

}
