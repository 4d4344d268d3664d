// Stand-in for the host spatial server's API (not served): only the members that the bundles call.
package com.norbero.server.datasource;

import java.sql.Connection;
import java.sql.SQLException;

/** A named database, registered as a service with the property id. */
public interface IDataSource
{
    /** A new connection with auto-commit off; the caller closes it. */
    Connection getConnection() throws SQLException;
}
