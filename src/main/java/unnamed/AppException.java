/*
 * Checked exception that carries a numeric errorCode. When built from another exception, it takes
 * that exception's class name and message as its own message, and printStackTrace prints that
 * exception's trace instead of its own.
 */
package unnamed;

public final class AppException extends Exception
{
    public int errorCode;

    private Exception cause;
    
    public AppException(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public AppException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }
    
    public AppException(int errorCode, Exception cause)
    {
        super(new StringBuffer(cause.getClass().getName()).append(": ").append(cause.getMessage()).toString());
        this.errorCode = errorCode;
        this.cause = cause;
    }
    
    public final void printStackTrace()
    {
        if(cause != null)
        {
            cause.printStackTrace();
        }
        else
        {
            super.printStackTrace();
        }
    }
}
