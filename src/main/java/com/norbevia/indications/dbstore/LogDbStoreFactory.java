package com.norbevia.indications.dbstore;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Looks at an audit database: does it hold any tables, and were they created by an older release?
 */
public class LogDbStoreFactory
{
    // the audit table version that this release writes to IPF_VERSION
    public static final int CURRENT_DB_VERSION = 5;

    /**
     * Set only by isDatabaseEmpty, which must run first. This class never closes the connection.
     */
    private Connection m_conn = null;

    /**
     * @return true when the database holds no tables; the connection is kept for databaseRequiresUpgrade
     */
    public boolean isDatabaseEmpty(Connection conn) throws SQLException
    {
        m_conn = conn;
        // Only tables of type TABLE in any schema count, so a database holding only views reads as
        // empty.
        try (ResultSet tables = conn.getMetaData().getTables(null, null, null, new String[] { "TABLE" })) {
            return !tables.next();
        }
    }

    /**
     * @return true when IPF_VERSION holds a version lower than the current one
     * @throws SQLException when the version can't be read, e.g. there is no IPF_VERSION table
     */
    public boolean databaseRequiresUpgrade() throws SQLException
    {
        try (Statement stmt = m_conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT MAX(DBVERSION) FROM IPF_VERSION")) {
            // MAX gives one row even on an empty IPF_VERSION. Its NULL reads as 0, and 0 < 5, so
            // an empty version table asks for an upgrade.
            return rs.next() && rs.getInt(1) < CURRENT_DB_VERSION;
        }
    }
}
