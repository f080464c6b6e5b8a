package ca.pelvirex.util.io.tiny;

/**
 * Same as TinyClientHandler but with methods so response can indicate error.
 *
 */
public interface ErrorHandler extends TinyClientHandler {
    /**
     * The message is written back to the client together with the code set through setCode.
     */
    public void setError(String message);

    public void setError(String message, Throwable cause);

    public void setError(Throwable t);

    public void setCode(int code);
}
