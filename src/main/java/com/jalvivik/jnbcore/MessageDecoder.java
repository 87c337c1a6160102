/*
 * Keeps one single-thread executor per .NET thread id, so each InvokeRequest from that thread runs
 * in arrival order on the same daemon Java thread. fromBytes finds or creates the decoder under
 * the class lock. process hands the request to that thread and blocks until it finishes. execute
 * picks a method call, a constructor or a field read or write by the request's kind, and stores
 * the result or a checked reflection failure back into the request.
 */
package com.jalvivik.jnbcore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the InvokeRequests of one .NET thread, in the order they arrive, on one Java thread kept
 * for that thread's id.
 */
public class MessageDecoder {

    /**
     * Keyed by Arrays.toString of the id bytes because arrays compare by identity, so {1, 2} gives
     * "[1, 2]". The shown code never removes an entry, so an id keeps its thread.
     */
    private static final Map decoders = new HashMap();

    private final ExecutorService executor;

    private MessageDecoder(final String name) {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                // Daemon, so these threads do not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * The decoder kept for the given thread id; the first call for an id makes it.
     */
    public static synchronized MessageDecoder fromBytes(byte[] threadId) {
        String key = Arrays.toString(threadId);
        MessageDecoder decoder = (MessageDecoder)decoders.get(key);
        if (decoder == null) {
            decoder = new MessageDecoder("JNB_ThreadTrue" + key);
            decoders.put(key, decoder);
        }
        return decoder;
    }

    /**
     * Runs the request on this decoder's thread and waits for it. The result, or a caught
     * InstantiationException, InvocationTargetException or IllegalAccessException, is left in
     * the request; unchecked failures are thrown here.
     */
    public void process(final InvokeRequest request) {
        try {
            executor.submit(new Runnable() {
                public void run() {
                    execute(request);
                }
            }).get();
        } catch (ExecutionException e) {
            // execute catches only the three checked reflection exceptions, and run can throw no
            // other checked ones, so the cause is an Error or a RuntimeException and is rethrown
            // unwrapped.
            if (e.getCause() instanceof Error)
                throw (Error)e.getCause();
            throw (RuntimeException)e.getCause();
        } catch (InterruptedException e) {
            // The request was already submitted, so it may still run on the decoder's thread after
            // this throws.
            throw new IllegalStateException(e);
        }
    }

    private static void execute(InvokeRequest r) {
        try {
            if (r.kind == 0) {
                // Method.invoke boxes a primitive result, and it ignores target for a static
                // method.
                r.objectValue = ((Method)r.member).invoke(r.target, r.args);
                return;
            }
            if (r.kind == 1) {
                r.objectValue = ((Constructor)r.member).newInstance(r.args);
                return;
            }
            // Kinds 2 to 10 write the matching value slot into the field, and kinds 11 to 19 read
            // the field into it. A kind above 19 does nothing and leaves the request unchanged.
            Field field = (Field)r.member;
            switch (r.kind) {
                case 2: field.setBoolean(r.target, r.boolValue); break;
                case 3: field.setByte(r.target, r.byteValue); break;
                case 4: field.setChar(r.target, r.charValue); break;
                case 5: field.setShort(r.target, r.shortValue); break;
                case 6: field.setInt(r.target, r.intValue); break;
                case 7: field.setLong(r.target, r.longValue); break;
                case 8: field.setFloat(r.target, r.floatValue); break;
                case 9: field.setDouble(r.target, r.doubleValue); break;
                case 10: field.set(r.target, r.objectValue); break;
                case 11: r.boolValue = field.getBoolean(r.target); break;
                case 12: r.byteValue = field.getByte(r.target); break;
                case 13: r.charValue = field.getChar(r.target); break;
                case 14: r.shortValue = field.getShort(r.target); break;
                case 15: r.intValue = field.getInt(r.target); break;
                case 16: r.longValue = field.getLong(r.target); break;
                case 17: r.floatValue = field.getFloat(r.target); break;
                case 18: r.doubleValue = field.getDouble(r.target); break;
                case 19: r.objectValue = field.get(r.target); break;
            }
        } catch (InstantiationException e) {
            r.instantiationError = e;
        } catch (InvocationTargetException e) {
            r.invocationError = e;
        } catch (IllegalAccessException e) {
            r.accessError = e;
        }
    }
}
