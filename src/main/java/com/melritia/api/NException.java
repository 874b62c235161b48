package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.internal.IGateway;

/**
 * NException class. Thrown when Melritia can't perform an operation
 */
public class NException extends MelritiaException {
    
	private static final long serialVersionUID = 316370451023445794L;
	private String oid;
	private IGateway gatewayManager;
	private int hresult;
	private String helpLink;
	private String message;
	private String source;
	private String stackTrace;
	private String exceptionTypeName;
	private String exInString;

	public NException(IGateway gatewayManager, String exInString, String oid, String helpLink, String message, String source, String stackTrace, int hResult, String exceptionTypeName){
		super(exInString);
		this.hresult = hResult;
		this.helpLink = helpLink;
		this.exInString = exInString;
		this.message = message;
		this.source = source;
		this.stackTrace = stackTrace;
		this.exceptionTypeName = exceptionTypeName;
		this.oid = oid;
		this.gatewayManager = gatewayManager;

		// The combined trace lists the parsed .NET frames first, followed by the Java frames from
		// where this exception was constructed.
		StackTraceElement[] st = this.getStackTrace();
		StackTraceElement[] stl = this.getLocalStackTrace();
		StackTraceElement[] stf = new StackTraceElement[st.length + stl.length];
		for (int i=0; i<stl.length; i++)
			stf[i] = stl[i];
		for (int i=0; i<st.length; i++)
			stf[i + stl.length] = st[i];
		this.setStackTrace(stf);
	}

	/**
     * @return exception in text form
     */
	public String getExceptionString()
	{
		return this.exInString;
	}

	/**
	 * @return exception HResult value
	 */
	public int getHResult()
	{
		return this.hresult;
	}

	/**
	 * @return exception help link
	 */
	public String getHelpLink()
	{
		return this.helpLink;
	}

	/**
	 * @return exception message
	 */
	public String getMessage()
	{
		return this.message;
	}

	/**
	 * @return exception source
	 */
	public String getSource()
	{
		return this.source;
	}
	
	/**
	 * A null stackTrace, as an exception that was never thrown has, gives no frames. Each line must
	 * contain "at ", a '(', and a '.' before it, or substring throws and so does the constructor.
	 * For example, "   at A.B.Run(String s) in C:\src\B.cs:line 5" yields class A.B and method Run.
	 * The file is dropped and the line number is 0.
	 */
	private StackTraceElement[] getLocalStackTrace(){
		if (this.stackTrace == null)
			return new StackTraceElement[0];
		String[] lines = this.stackTrace.split("\\r\\n|\\n|\\r");
		StackTraceElement[] result = new StackTraceElement[lines.length];
		for(int i=0; i<lines.length; i++)
		{
			String line = lines[i];
			int dot = line.lastIndexOf(".", line.indexOf("("));
			String className = line.substring(line.indexOf("at ")+3, dot);
			String methodName = line.substring(dot+1, line.indexOf("("));
			StackTraceElement ste = new StackTraceElement(className, methodName, null, 0); 
			result[i] = ste;	
		}
		return result;
	}
	
	/**
	 * @return formatted stack trace as string
	 */
	public String getStackTraceAsString()
	{
		return this.stackTrace;
	}

	/**
	 * @return exception type name
	 */
	public String getExceptionTypeName()
	{
		return this.exceptionTypeName;
	}

	/**
	 * @return exception type as NType
	 */
	public NType getExceptionType()
	{
		// Returns null when the type cannot be resolved, instead of throwing.
		try {
			return Melritia.getType(this.exceptionTypeName);
		} catch (MelritiaException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return reference to inner exception
	 */
	public NException getInnerException()
	{
		try {
			// Null when there is no inner exception. Every call builds a new NException through
			// several gateway calls on the inner object.
			NObject ie = getRef("InnerException");
			if (ie==null)
				return null;

			// HResult is unboxed into the int parameter, so a null value would throw here.
			return new NException(this.gatewayManager,
					(String)ie.invoke("ToString"),
					ie.getOid(),
					(String)ie.get("HelpLink"),
					(String)ie.get("Message"),
					(String)ie.get("Source"),
					(String)ie.get("StackTrace"),
					(Integer)(ie.get("HResult")),
					(String)((NObject)(ie.invoke("GetType"))).get("FullName"));
		} catch (MelritiaException e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Reads a field of the remote exception that this oid identifies.
	 */
	public NObject getRef(String name) throws MelritiaException {
		return (NObject) gatewayManager.getFieldValueWiredCall(name, this.oid);
	}
}
