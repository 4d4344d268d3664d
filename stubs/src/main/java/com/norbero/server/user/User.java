// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.user;

import java.util.EnumMap;
import java.util.Map;

/** A signed-in user of the map client, with the address of the client and the user's storage. */
public class User
{
    public enum StorageDurability
    {
        Medium
    }

    private final String name;
    private final String address;
    private final Map<StorageDurability, Storage> storage = new EnumMap<StorageDurability, Storage>(StorageDurability.class);

    public User(String name, String address)
    {
        this.name = name;
        this.address = address;
    }

    public String getName()
    {
        return name;
    }

    /** The network address that the user's client connects from. */
    public String getAddress()
    {
        return address;
    }

    public synchronized Storage getStorage(StorageDurability durability)
    {
        return storage.computeIfAbsent(durability, d -> new Storage());
    }
}
