// Stand-in for the host platform: an error code with its message, only the members this module calls.
package kd.bos.exception;

public class ErrorCode {

    private final String code;

    /** The message; it may hold String.format placeholders filled from the exception's args. */
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code;
    }
}
