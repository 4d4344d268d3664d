// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.user;

/** The user of the request that the current thread serves. */
public final class UserHolder
{
    private static final ThreadLocal<User> USER = new ThreadLocal<User>();

    private UserHolder()
    {
    }

    public static User getUser()
    {
        return USER.get();
    }

    public static void setUser(User user)
    {
        USER.set(user);
    }
}
