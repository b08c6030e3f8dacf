package com.sap.mobile.lib.parser;

/**
 * @ingroup Parser
 * 
 *          This exception is the general exception thrown by the parser component.
 *          It contains an error code which identifies the cause of the exception.
 *          
 *
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 8254299006336080451L;

    /**
     * Stays 0 when a constructor without an error code is used.
     */
    private int m_iErrorCode = 0;
    
    /**
     * Default Constructor
     */
    public ParserException()
    {
        super();
    }

    /**
     * Constructor with given error code and detail message.
     * 
     * @param iErrorCode The Error code
     * @param detailMessage The detail message
     */
    public ParserException(final int iErrorCode, final String detailMessage)
    {
        super(detailMessage);
        m_iErrorCode = iErrorCode;
    }

    /**
     * Constructor with given error code, detail message and thrown exception.
     * 
     * @param iErrorCode The Error code
     * @param detailMessage The detail message
     * @param innerException The thrown exception
     */
    public ParserException(final int iErrorCode, final String detailMessage, final Throwable innerException)
    {
        super(detailMessage, innerException);
        m_iErrorCode = iErrorCode;
    }

    /**
     * Constructor with given detail message.
     * 
     * @param detailMessage The detail message
     */
    public ParserException(final String detailMessage)
    {
        super(detailMessage);
    }

    /**
     * Constructor with given detail message and thrown exception.
     * 
     * @param detailMessage The detail message
     * @param innerException The thrown exception
     */
    public ParserException(final String detailMessage, final Throwable innerException)
    {
        super(detailMessage, innerException);
    }

    /**
     * Constructor with given throwable object.
     * 
     * @param innerException The thrown exception
     */
    public ParserException(final Throwable innerException)
    {
        super(innerException);
    }

    /**
     * Returns the error code
     * 
     * @return error code
     */
    public int getErrorCode()
    {
        return m_iErrorCode;
    }

    /**
     * Sets the specified error code
     * 
     * @param iCode The error code
     */
    @SuppressWarnings("unused")
    private void setErrorCode(final int iCode)
    {
        m_iErrorCode = iCode;
    }
}
