/*
 * Checks IPFUpgrade.auditDatabasesRequireUpgrade on Derby in-memory databases prepared with SQL
 * and described by a configuration built with the IPFTestTest helpers. An empty database and one
 * at CURRENT_DB_VERSION need no upgrade, an older version does, and a missing IPF parameter or
 * IPF_VERSION table must throw.
 */
package com.norbevia.IPFTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.cclcfgapi.CCLConfiguration;
import com.norbevia.indications.dbstore.LogDbStoreFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IPFUpgradeTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A configuration of one Derby audit database, made with the given SQL statements. */
    private CCLConfiguration auditDatabase(String dbName, String... sql) throws Exception
    {
        String url = "jdbc:derby:memory:" + dbName + ";create=true";
        // The connection closes after the statements, but the in-memory database and its tables
        // stay, and audit/audit matches the credentials in dbAppender.
        try (Connection conn = DriverManager.getConnection(url, "audit", "audit"); Statement stmt = conn.createStatement()) {
            for (String statement : sql) {
                stmt.execute(statement);
            }
        }
        return IPFTestTest.config(folder, "IPF", IPFTestTest.dbAppender("AuditDB", IPFTestTest.DRIVER, url));
    }

    private CCLConfiguration versionedDatabase(String dbName, int version) throws Exception
    {
        return auditDatabase(dbName, "CREATE TABLE IPF_VERSION (DBVERSION INT)", "INSERT INTO IPF_VERSION VALUES (" + version + ")");
    }

    @Test
    public void emptyDatabaseNeedsNoUpgrade() throws Exception
    {
        assertFalse(IPFUpgrade.auditDatabasesRequireUpgrade(auditDatabase("upgradeEmpty")));
    }

    @Test
    public void onlyAnOlderVersionNeedsUpgrade() throws Exception
    {
        int current = LogDbStoreFactory.CURRENT_DB_VERSION;
        // With the current version 5, this stores 4, and 4 < 5 requires an upgrade.
        assertTrue(IPFUpgrade.auditDatabasesRequireUpgrade(versionedDatabase("upgradeOld", current - 1)));
        // 5 < 5 is false, so the same version needs none.
        assertFalse(IPFUpgrade.auditDatabasesRequireUpgrade(versionedDatabase("upgradeCurrent", current)));
    }

    @Test
    public void missingIPFParameterOrVersionTableThrows() throws Exception
    {
        // No database appenders, and the parameter is not named IPF.
        CCLConfiguration noIPF = IPFTestTest.config(folder, "Other");
        // Holds a table, so the database is not empty, but has no IPF_VERSION to read the version
        // from.
        CCLConfiguration noVersionTable = auditDatabase("upgradeNoVersion", "CREATE TABLE IPF_AUDIT (ID INT)");
        for (CCLConfiguration config : new CCLConfiguration[] { noIPF, noVersionTable }) {
            try {
                IPFUpgrade.auditDatabasesRequireUpgrade(config);
                // fail throws AssertionError, an Error, so the catch below does not swallow it.
                fail("expected an exception");
            } catch (Exception e) {
                assertTrue(e.getMessage().startsWith("IPFUpgrade::auditDatabasesRequireUpgrade()"));
            }
        }
    }
}
