package com.jalvivik.jnbcore.server.sharedmem;

import com.jalvivik.jnbcore.JNBDispatcher;
import com.jalvivik.jnbcore.JNBVoidResult;
import com.jalvivik.jnbcore.ErrorMessages;
import com.jalvivik.jnbcore.ClassInfoSource;
import com.jalvivik.jnbcore.CoreException;
import com.jalvivik.jnbcore.serialization.Codec;
import com.jalvivik.jnbcore.serialization.binary.BinaryFormatter;
import com.jalvivik.jnbcore.serialization.ProtocolException;
import com.jalvivik.jnbcore.RequestHandler;
import com.jalvivik.jnbcore.Handler;
import com.jalvivik.jnbcore.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
SharedMemRequestHandler handles requests arriving through shared memory.
It takes a byte array and returns a byte array.
*/
public final class SharedMemRequestHandler implements RequestHandler, Handler, ClassInfoSource {
    
    int objectId;
    int methodId;
    
    private Codec codec = new BinaryFormatter(false);
    
    public static boolean dotNetIsMaster = false;
    public static String javaEntry = null;
    
    //--------------------------------------------------------------------------
    public static byte[] handleRequest(byte[] input) throws ProtocolException, java.io.IOException {
        // A new handler per request, so the methodId and objectId fields written while processing
        // belong to this one call only.
        return (new SharedMemRequestHandler()).processRequest(input);
    }
    
    private SharedMemRequestHandler() {}
    
    //--------------------------------------------------------------------------
    // The parameter input holds a serialized call.  The call is dispatched via
    // JNBDispatcher and the returned bytes hold the serialized result, or the
    // serialized exception if the call failed.
    
    private byte[] processRequest(byte[] input) throws ProtocolException, java.io.IOException {

        int exceptionLevel = 0;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(input);
            Message call = codec.deserializeCall(bais);
            
            // The call must carry targetMethodID and targetObjectID as Integer, isThreadTrue as
            // Boolean and threadID as byte[]; an entry of another type raises ClassCastException,
            // which is returned as a serialized exception.
            methodId = ((Integer)call.get("targetMethodID")).intValue();
            objectId = ((Integer)call.get("targetObjectID")).intValue();
            boolean isThread = ((Boolean)call.get("isThreadTrue")).booleanValue();
            byte[] serializedThreadID = (byte[])call.get("threadID");
                        
            // method IDs 58 and 59 are answered with a void result without dispatching
            if (methodId == 58) {
                codec.serializeCallback(baos, objectId, methodId, new JNBVoidResult());
            } else if (methodId == 59) {
                codec.serializeCallback(baos, objectId, methodId, new JNBVoidResult());
            } else {
                Object result = JNBDispatcher.getInstance().call(methodId, call, isThread, serializedThreadID);
                codec.serializeCallback(baos, objectId, methodId, result);
            }

        } catch (InterruptedIOException e) {
            // Rethrown to the caller instead of being written into the reply; this clause has to
            // stay ahead of the general Exception clause.
            throw e;
        } catch (EOFException e) {
            // With exceptionLevel at 0, end of input is reported to the caller as an
            // InterruptedIOException, and no reply bytes are returned.
            if (exceptionLevel == 0) {
                throw new InterruptedIOException();
            } else {
                codec.serializeException(baos, new CoreException(ErrorMessages.get("SHAREDMEMREQUESTHANDLER_HANDLEREQUEST2")));
            }
        } catch (Exception e) {
            // Every other failure, including one thrown by the dispatched call, becomes the reply
            // as a serialized exception.
            codec.serializeException(baos, e);
        }
        
        return baos.toByteArray();
    }

    /**
     * Setting an entry name always also sets dotNetIsMaster to true.
     */
    public static void setJavaEntry(String name) {
        dotNetIsMaster = true;
        javaEntry = name;
    }
    

 
}
