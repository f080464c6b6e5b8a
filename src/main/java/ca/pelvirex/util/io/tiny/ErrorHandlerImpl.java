package ca.pelvirex.util.io.tiny;

import ca.pelvirex.java.util.StackUtil;

import java.io.IOException;

public class ErrorHandlerImpl extends TinyClientHandlerImpl implements ErrorHandler {

    protected String message;
    protected int code;
    private Throwable cause;

    @Override
    protected void doRun() throws IOException {
        // For example, with code 404 and message "missing", the reply is "404: missing": the
        // code takes the place of the "100: " prefix.
        String desc = message;
        if (cause != null) {
            desc += "\n" + StackUtil.getStackTrace(cause);
        }
        println(code, desc);

    }

    public void setError(String message) {
        this.message = message;
        this.cause = null; // pooled: no stack trace left from an earlier error
    }

    public void setError(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    @Override
    public void setError(Throwable t) {
        // The throwable's message may be null, in which case the reply reads "code: null".
        setError(t.getMessage(), t);
    }

    public void setCode(int code) {
        this.code = code;
    }
}
