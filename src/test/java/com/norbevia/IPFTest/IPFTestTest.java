/*
 * Runs the IPF configuration test end to end against Derby in-memory databases. Each test writes a
 * crconfig-style XML file into a temporary folder with config, fills it with database appenders
 * built by dbAppender and param, then initializes an IPFTest on it and asks for its tasks through
 * tasksFor. Feedback records each message in arrival order, so assertions can pick out infos,
 * warnings and errors by position. Expected texts come from the logtest bundle. Each test uses its
 * own database name because Derby in-memory databases last as long as the JVM.
 */
package com.norbevia.IPFTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbevia.cclcfgapi.CCLConfiguration;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IPFTestTest
{
    /**
     * Message texts that the assertions compare against, looked up by key so the tests follow the
     * bundle's wording.
     */
    static final ResourceBundle TEXT = ResourceBundle.getBundle("logtest");
    /**
     * Written as each appender's driver parameter; IPFUpgradeTest reuses it.
     */
    static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    /**
     * Gives each test a fresh folder for its configuration file and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Keeps what the test shows, as crconfig's feedback would. */
    static class Feedback implements ICnfgFeedback
    {
        /**
         * Kept in arrival order, so get(0) is the first message of that kind.
         */
        final List<String> infos = new ArrayList<String>();
        final List<String> warnings = new ArrayList<String>();
        final List<String> errors = new ArrayList<String>();

        public void showInformational(String message) { infos.add(message); }
        public void showWarning(String message) { warnings.add(message); }
        public void showError(String message) { errors.add(message); }
    }

    static String param(String name, String value)
    {
        // Name and value are concatenated without XML escaping, so they must not hold characters
        // such as < or &.
        return "<crn:parameter name=\"" + name + "\"><crn:value>" + value + "</crn:value></crn:parameter>";
    }

    /** An ipf_database appender on a Derby database; no driver parameter when driver is null. */
    static String dbAppender(String name, String driver, String url)
    {
        // The type parameter is always 6, which is why appenderWithoutDriverGetsWarningAndNoTask
        // expects the warning to end in "6"; leaving driver null drops only the driver parameter.
        return "<crn:instance class=\"ipf_database\" name=\"" + name + "\"><crn:instances name=\"database\"><crn:instance name=\"db\">"
                + param("type", "6") + param("username", "audit") + param("password", "audit")
                + (null == driver ? "" : param("driver", driver)) + param("connection_string", url)
                + "</crn:instance></crn:instances></crn:instance>";
    }

    /** A configuration file whose parameter named parameterName holds the appenders and a file appender. */
    static CCLConfiguration config(TemporaryFolder folder, String parameterName, String... appenders) throws Exception
    {
        File file = folder.newFile();
        // The file appender LocalLog always follows the database appenders, so the tests also
        // cover a non-database appender that must yield no task: two database appenders give 4
        // tasks, not 6.
        Files.writeString(file.toPath(), "<crn:parameters xmlns:crn=\"http://developer.norbevia.com/schemas/crconfig/1/\">"
                + "<crn:parameter name=\"" + parameterName + "\"><crn:value><crn:instances name=\"appender\">"
                + String.join("", appenders) + "<crn:instance class=\"ipf_file\" name=\"LocalLog\"/>"
                + "</crn:instances></crn:value></crn:parameter></crn:parameters>");
        return new CCLConfiguration(file);
    }

    private ICnfgTask[] tasksFor(Feedback feedback, String menuItemPath, String... appenders) throws Exception
    {
        IPFTest test = new IPFTest();
        // A failed initialize fails the test here, so tests that expect failure call initialize
        // themselves.
        assertTrue(test.initialize(config(folder, "IPF", appenders), feedback));
        return test.getTasks(menuItemPath, feedback);
    }

    @Test
    public void testsEveryDatabaseAppender() throws Exception
    {
        Feedback feedback = new Feedback();
        ICnfgTask[] tasks = tasksFor(feedback, null,
                dbAppender("AuditDB1", DRIVER, "jdbc:derby:memory:every1;create=true"),
                dbAppender("AuditDB2", DRIVER, "jdbc:derby:memory:every2;create=true"));

        // Two tasks per database appender, in appender order: the connection task, then its
        // verification task.
        assertEquals(4, tasks.length);
        for (int i = 0; i < tasks.length; i += 2) {
            // i steps by 2, so i / 2 + 1 gives AuditDB1 for i = 0 and AuditDB2 for i = 2.
            String name = "AuditDB" + (i / 2 + 1);
            assertEquals(IPFDbConnTask.class, tasks[i].getClass());
            assertEquals(name, ((IPFDbConnTask) tasks[i]).getDBInstanceName());
            assertEquals(TEXT.getString("IPFTEST_Descr_DERBY"), tasks[i].getDescription());
            assertTrue(tasks[i].run(null, feedback));
            assertEquals(IPFVerifyDbTask.class, tasks[i + 1].getClass());
            // The cast expects IPFVerifyDbTask to extend IPFDbConnTask.
            assertEquals(name, ((IPFDbConnTask) tasks[i + 1]).getDBInstanceName());
        }
        // Compared with an empty list so that a failure prints the errors that were shown.
        assertEquals(new ArrayList<String>(), feedback.errors);
    }

    @Test
    public void menuItemPathSelectsOneAppender() throws Exception
    {
        ICnfgTask[] tasks = tasksFor(new Feedback(), "Environment/Logging/IPF/AuditDB2",
                dbAppender("AuditDB1", DRIVER, "jdbc:derby:memory:menu1;create=true"),
                dbAppender("AuditDB2", DRIVER, "jdbc:derby:memory:menu2;create=true"));

        // A path ending in AuditDB2 should leave only that appender's connection and verification
        // tasks.
        assertEquals(2, tasks.length);
        for (ICnfgTask task : tasks) {
            assertEquals("AuditDB2", ((IPFDbConnTask) task).getDBInstanceName());
        }
    }

    @Test
    public void appenderWithoutDriverGetsWarningAndNoTask() throws Exception
    {
        Feedback feedback = new Feedback();
        // With its only database appender skipped, getTasks gives null rather than an empty array.
        assertNull(tasksFor(feedback, null, dbAppender("AuditDB", null, "jdbc:derby:memory:nodriver;create=true")));
        assertEquals(TEXT.getString("IPFTEST_02") + "6", feedback.warnings.get(0));
        assertEquals(TEXT.getString("IPFTEST_01"), feedback.infos.get(0));
    }

    @Test
    public void unreachableDatabaseFailsBothTasks() throws Exception
    {
        // create=false on a name that no test creates, so Derby refuses the connection.
        String url = "jdbc:derby:memory:missing;create=false";
        Feedback feedback = new Feedback();
        ICnfgTask[] tasks = tasksFor(feedback, null, dbAppender("AuditDB", DRIVER, url));

        assertFalse(tasks[0].run(null, feedback));
        // Only the prefix and URL are fixed; the rest of the message may vary.
        assertTrue(feedback.errors.get(0).startsWith(TEXT.getString("IPFTEST_06") + url));
        assertFalse(tasks[1].run(null, feedback));
        // The verification task reports its own error, the second one recorded.
        assertEquals(TEXT.getString("IPFTEST_07") + url, feedback.errors.get(1));
    }

    @Test
    public void configurationWithoutIPFFailsToInitialize() throws Exception
    {
        Feedback feedback = new Feedback();
        // The only parameter is named Other, so the configuration has no IPF parameter.
        assertFalse(new IPFTest().initialize(config(folder, "Other",
                dbAppender("AuditDB", DRIVER, "jdbc:derby:memory:noipf;create=true")), feedback));
        assertEquals(TEXT.getString("IPFTEST_00"), feedback.errors.get(0));
    }

    @Test
    public void verificationTaskFindsDerbySupported() throws Exception
    {
        Feedback feedback = new Feedback();
        ICnfgTask[] tasks = tasksFor(feedback, null, dbAppender("AuditDB", DRIVER, "jdbc:derby:memory:verify;create=true"));

        assertTrue(tasks[1].run(null, feedback));
        // Derby reports its product name as Apache Derby.
        assertTrue(feedback.infos.get(0).contains("Apache Derby"));
    }

    @Test
    public void disabledCheckingLeavesConnectionTasksOnly() throws Exception
    {
        // The flag that CNFMConfiguration.getCNFMCheckingDisabled reads, which should leave out
        // the verification tasks.
        System.setProperty("cnfm.checking.disabled", "true");
        try {
            ICnfgTask[] tasks = tasksFor(new Feedback(), null, dbAppender("AuditDB", DRIVER, "jdbc:derby:memory:disabled;create=true"));
            assertEquals(1, tasks.length);
            assertEquals(IPFDbConnTask.class, tasks[0].getClass());
        } finally {
            // Cleared in finally because system properties are shared by every test in the JVM.
            System.clearProperty("cnfm.checking.disabled");
        }
    }
}
