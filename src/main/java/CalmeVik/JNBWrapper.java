/*
 * Java proxy for the .NET type CalmeVik.JNBWrapper. The public constructor converts the passed
 * object to a System.Object argument, then asks myDotNetSideProxy to build the .NET instance and
 * registers the result. doForm and undoForm forward virtual calls by method name and signature on
 * theObjID. Each call sends a JNBException to ExceptionFactory with objMap, rethrows an Error as
 * is, and casts anything else to RuntimeException before rethrowing. The protected constructors
 * pass the marker, the variant and an optional object id straight to the base class.
 */
package CalmeVik;

import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.ExceptionFactory;
import com.jalvivik.jnbcore.InternalConstructorMarker;
import com.jalvivik.jnbcore.JNBException;

/** Wrapper class from dotnet side */
public class JNBWrapper extends DotNetObjectBase {
	/**
	 * The .NET type name given to construct; it matches the variant passed to super below.
	 */
	private final String className = "CalmeVik.JNBWrapper";

	/**
	* Template for instantiating a wrapper from InternalConstructorMarker
	*
	* @param marker an InternalConstructorMarker
	*/
	protected JNBWrapper(InternalConstructorMarker marker, java.lang.String variant) {
		super(marker, variant);

	}

	/**
	* Template for instantiating a wrapper from InternalConstructorMarker
	*
	* @param marker an InternalConstructorMarker
	*/
	protected JNBWrapper(InternalConstructorMarker marker, java.lang.String variant, long objID) {
		super(marker, variant, objID);

	}

	/** Constructor. */
	public JNBWrapper(Object passedObject)  {
		
		super(marker, "CalmeVik.JNBWrapper");
		// The .NET parameter type names, parallel to the argument array, used both for conversion
		// and to pick the .NET constructor overload.
		String[] theSignature = new String[] { "System.Object" };
		Object[] theActualParams = null;
		theActualParams = convertArgsFromJava(theSignature, new Object [] {passedObject});
		
		try {
			register(myDotNetSideProxy.construct(className, theSignature, theActualParams));
		} catch (Throwable e) {
			if (e instanceof JNBException) {
				ExceptionFactory.throwException((JNBException)e, objMap);
			} else if (e instanceof Error) {
				throw (Error) e;
			} else {
				throw (RuntimeException) e;
			}
		}
	} // JNBWrapper

	/** 
	 * Method doForm.
	 */

	public void doForm(long hwnd) 	
	{
		try {
			// hwnd is boxed as a Long to match the System.Int64 entry in the signature.
			myDotNetSideProxy.voidVirtualCall(theObjID, "doForm", new String[] {"System.Int64"}, new Object[] {new Long(hwnd)});
		} catch (Throwable e) {
			if (e instanceof JNBException) {
				ExceptionFactory.throwException((JNBException)e, objMap);
			} else if (e instanceof Error) {
				throw (Error) e;
			} else {
				throw (RuntimeException) e;
			}
		}
	} // doForm
	
	/** 
	 * Method undoForm.
	 */

	public void undoForm() 	
	{
		try {
			myDotNetSideProxy.voidVirtualCall(theObjID, "undoForm", new String[] {}, new Object[] {});
		} catch (Throwable e) {
			if (e instanceof JNBException) {
				ExceptionFactory.throwException((JNBException)e, objMap);
			} else if (e instanceof Error) {
				throw (Error) e;
			} else {
				throw (RuntimeException) e;
			}
		}
	} // undoForm

} // JNBWrapper
