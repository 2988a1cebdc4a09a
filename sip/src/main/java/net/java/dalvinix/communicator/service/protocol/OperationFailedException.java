package net.java.dalvinix.communicator.service.protocol;

/**
 * Thrown when a protocol operation fails; the thrower names why with an error
 * code, which nothing asks for and so is not kept.
 */
public class OperationFailedException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public static final int GENERAL_ERROR = 1;
    public static final int NETWORK_FAILURE = 2;
    public static final int INTERNAL_ERROR = 14;
    public static final int ILLEGAL_ARGUMENT = 17;

    public OperationFailedException(String message, int errorCode)
    {
        this(message, errorCode, null);
    }

    public OperationFailedException(String message, int errorCode,
                                    Throwable cause)
    {
        super(message, cause);
    }
}
