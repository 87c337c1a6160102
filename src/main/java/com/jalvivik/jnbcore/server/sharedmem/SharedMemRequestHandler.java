package com.jalvivik.jnbcore.server.sharedmem;

import com.jalvivik.jnbcore.BridgeFault;
import com.jalvivik.jnbcore.BridgeThrowable;
import com.jalvivik.jnbcore.CallbackContext;
import com.jalvivik.jnbcore.JNBDispatcher;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.MessageBundle;
import com.jalvivik.jnbcore.ObjectHandleSource;
import com.jalvivik.jnbcore.RequestHandler;
import com.jalvivik.jnbcore.protocol.MessageProtocol;
import com.jalvivik.jnbcore.protocol.ProtocolException;
import com.jalvivik.jnbcore.serialization.binary.BinaryFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * This class receives protocol units and is responsible for dispatching
 * method calls.
 * 
 * It relies on JNBDispatcher to do the actual invocation; this class is
 * responsible for the communication protocol (ensuring arguments and return
 * values are unpacked and packed properly, etc.).
 */
public final class SharedMemRequestHandler  implements RequestHandler, ObjectHandleSource, BridgeThrowable {
	
	int objectId;
	int methodId;

  // Message protocol encoder/decoder
	private MessageProtocol protocol				= new BinaryFormatter(false);

	public static boolean dotNetIsMaster			= false;
	public static String javaEntry							= null;

	/**
	 * Receive a request from the client, process it and return the result.
	 * 
	 * @param req The request message.
	 * @return The response message.
	 */
  public static byte[] handleRequest(byte[] req) throws ProtocolException, IOException {		
    // Each request gets a fresh handler, so the per-request fields objectId and methodId are never
    // shared between calls.
    return new SharedMemRequestHandler().processRequest(req);
	}
	
	/**
	 * Constructor.
	 */
	private SharedMemRequestHandler() {
	}

	/**
   * Receive a request from the client, process it and return the result.
   * 
	 * @param req Byte array containing message received from the client.
	 * 
	 * @return The response message.
	 */
  private byte[] processRequest(byte[] req) throws ProtocolException, IOException {
  	
  	boolean requestOK = false;
  	ByteArrayOutputStream bos = new ByteArrayOutputStream();
  	
		try {
			
	  	ByteArrayInputStream bis = new ByteArrayInputStream(req);

	  	// get callback context
	  	
      CallbackContext context = protocol.readRequest(bis);

      // A missing key or a value of another type raises an exception here, which the final catch
      // turns into an error reply.
      methodId  = ((Integer)context.getValue("targetMethodID")).intValue();
        objectId  = ((Integer)context.getValue("targetObjectID")).intValue();
        
        boolean isThreadTrue	= ((Boolean)context.getValue("isThreadTrue")).booleanValue();
        byte[] threadId			= (byte[])context.getValue("threadID");

        // Methods 58 and 59 are answered with a void result.
        if (methodId == 58) {
        	protocol.writeResult(bos, objectId, methodId, new JNBVoidResult());
        } else if (methodId == 59) {
        	protocol.writeResult(bos, objectId, methodId, new JNBVoidResult());
        } else {
        	
					Object rv = JNBDispatcher.getInstance().call(methodId, context, isThreadTrue, threadId);
        	protocol.writeResult(bos, objectId, methodId, rv);
        }
                        
      }
      
      catch (InterruptedIOException e1) {
      	// Do not attempt to write an error.
        throw e1;
      }
      catch (EOFException e1) {
			// requestOK stays false in this method, so end of stream is always rethrown as
			// InterruptedIOException and no error reply is written.
			if (requestOK) 
				protocol.writeException(bos, new BridgeFault(MessageBundle.getMessage("SHAREDMEMREQUESTHANDLER_HANDLEREQUEST2")));
			else
				throw new InterruptedIOException();
      }
      catch (Exception e1) {
        // Any other failure, from decoding or from the dispatched call, is written back as an
        // error result instead of propagating.
        protocol.writeException(bos, e1);
      }
      
		return bos.toByteArray();

  }
  
  /**
   * Sets both statics together: dotNetIsMaster becomes true and javaEntry holds the given path of
   * the native library, which SharedMemClientTransport loads.
   */
  public static void setJavaEntry(String libraryPath) {
  	dotNetIsMaster = true;
  	javaEntry = libraryPath;
  }
}
