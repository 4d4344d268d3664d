// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.user;

import java.util.HashMap;
import java.util.Map;

/** A tree of named nodes holding values for one user; the stand-in keeps it in memory. */
public class Storage
{
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, Storage> nodes = new HashMap<String, Storage>();

    public synchronized Storage node(String name)
    {
        return nodes.computeIfAbsent(name, n -> new Storage());
    }

    public synchronized void put(String key, Object value)
    {
        values.put(key, value);
    }

    public synchronized Object get(String key, Object defaultValue)
    {
        return values.getOrDefault(key, defaultValue);
    }

    public synchronized void remove(String key)
    {
        values.remove(key);
    }

    /** Writes the values to the backing store; in memory there is nothing to write. */
    public void flush() throws BackingStoreException
    {
    }

    /** Reads the values from the backing store; in memory they are always current. */
    public void sync() throws BackingStoreException
    {
    }

    public static class BackingStoreException extends Exception
    {
        private static final long serialVersionUID = 1L;
    }
}
