package ValvaNix;

/**
 * Error raised for a problem in a response, carrying an optional message.
 */
public class ResponseException extends SqlException
{

    /**
     * Default constructor.
     */
    public ResponseException() {
        super();
    }

    /**
     * Constructs an exception class with the specified detail message.
     *
     * @param message   The detail message.
     */
    public ResponseException(String message) {
        super(message);
    }
}
