/*
 * Checks that a configured database can be reached by opening a JDBC connection and closing it
 * again. The builders fill in the URL, driver class, credentials and numeric type. run first
 * validates those fields, then calls getConnection, then calls closeConnection, and reports any
 * failure through the feedback object. The open connection is cached in m_dbConn until
 * closeConnection clears it. The driver class is loaded at most once, on the first getConnection
 * call that succeeds in loading it.
 */
package com.norbevia.IPFTest;

import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.crconfig.ICnfgTaskPrompt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.helpers.LogLog;

public class IPFDbConnTask implements ICnfgTask
{
    private static final String LOGIN_ENTRY_NAME = "login.entry.name";
    private static final String PROP_PASSWORD = "password";
    private static final String PROP_USER = "user";
    protected String m_dbUser = "";
    protected String m_dbPassword = "";
    protected String m_dbName = "";
    protected String m_dbDriver = "";
    protected String loginEntryName = "";
    protected Properties advancedProperties;
    /**
     * This is set only after Class.forName succeeds, so a failed load leaves it false and the next
     * getConnection tries to load the driver again.
     */
    boolean m_driverLoaded = false;    
    /**
     * Zero means unset, and run rejects it. The value chooses the description text, whether a user
     * name is required, and how credentials are passed to the driver.
     */
    protected int m_dbType = 0;
    protected String m_dbURL = "";
    protected String m_dbInstanceName = "";
    /**
     * getConnection opens a new connection only while this is null, and closeConnection closes it
     * and sets it back to null.
     */
    protected Connection m_dbConn = null;

    public String getDBUser() { return m_dbUser; }
    public String getDBPassword() { return m_dbPassword; }
    public String getDBName() { return m_dbName; }
    public String getDBInstanceName(){ return m_dbInstanceName; }
    public String getDBDriver() { return m_dbDriver; }
    public int getDBType() { return m_dbType; }
    public String getDBURL() { return m_dbURL; }

    protected void setDBUser(String value) { m_dbUser = value; }
    protected void setDBPassword(String value) { m_dbPassword = value; }
    protected void setDBName(String value) { m_dbName = value; }
    protected void setDBInstanceName(String value) { m_dbInstanceName = value; }
    protected void setDBDriver(String value) { m_dbDriver = value; }
    protected void setDBType(int value) { m_dbType = value; }
    protected void setDBURL(String value) { m_dbURL = value; }
    public void setLoginEntryName(String loginEntryName){ this.loginEntryName = loginEntryName;}
    public void setAdvancedProperties(Properties advancedProperties){this.advancedProperties = advancedProperties;}

    @Override
    public String getLabel() {
    	
        return IPFTest.m_taskLabel;
    }
 
    @Override
    public String getDescription() {
    	
        // Maps the type code to an index in IPFTest.m_taskDscr, for example type 4 returns
        // m_taskDscr[2], and any type not listed returns null. The array is filled by
        // IPFTest.initializeResources, so that must run before this method.
        if(m_dbType == 2 || m_dbType == 7) {
        	
            return IPFTest.m_taskDscr[0];
        }
        if(m_dbType == 1 || m_dbType == 4 || m_dbType == 9) {
        	
            return IPFTest.m_taskDscr[2];
        }
        if(m_dbType == 3) {
        	
            return IPFTest.m_taskDscr[1];
        }
        if(m_dbType == 5) {
        	
            return IPFTest.m_taskDscr[3];
        }
        if(m_dbType == 6) {
        	
            return IPFTest.m_taskDscr[4];
        }
        if(m_dbType == 8) {
        	
            return IPFTest.m_taskDscr[5];
        }

        return null;
   }

    @Override
    public boolean isMandatory() {

        return false;
    }

    @Override
    public ICnfgTaskPrompt[] getPrompts() {

        return null;
    }
        
    @Override
    public boolean run(Object[] params, ICnfgFeedback feedback) throws Exception
    {
        //verify that the URL, user and database type have been set
		if(StringUtils.isBlank(m_dbURL))
        {
            // The checks run in a fixed order: URL, then user, then type, so a blank URL is
            // reported even when the type is also zero. These precondition failures throw, while
            // connection failures below return false.
            throw new Exception("IPFDbConnTask: URL not set");
        }

        if(StringUtils.isBlank(m_dbUser) && requiresUser())
        {
            throw new Exception(IPFTest.m_testErrMsgString[6] + m_dbURL);
        }

        if(m_dbType == 0)
        {
            throw new Exception("IPFDbConnTask: Database type not set");
        }

        try {
            getConnection();
        } catch (Exception e) {
            feedback.showError(IPFTest.m_testErrMsgString[6] + m_dbURL + ". The error encountered is \"" + e.getMessage() + "\"");
            // Only a message equal to "no suitable driver", ignoring case, becomes an exception.
            // Any other connection error is shown to the user and the method returns false.
            if (e.getMessage().compareToIgnoreCase("no suitable driver") == 0) {
                throw new Exception(IPFTest.m_testErrMsgString[2] + m_dbURL);
            }
            return false;
        }
       
        if (null == m_dbConn) {
            feedback.showError(IPFTest.m_testErrMsgString[6] + m_dbURL);
            return false;
        }
       
        // The connection is closed after each successful check, so every run opens a fresh
        // connection.
        closeConnection();
        return true;

    }

    // types 7 and 9 may connect without a user name
    private boolean requiresUser() {
        return m_dbType != 7 && m_dbType != 9;
    }

    @Override
    public void cancel(ICnfgFeedback feedback) throws Exception
    {

    }

    @Override
    public int getStatus()
    {
        return 0;
    }

    @Override
    public void setStatus(int status)
    {

    }


    /**
     * Get a DataBase connection
     *
     * @return The db connection
     *
     * @throws SQLException
     */
    protected Connection getConnection() throws SQLException {
        // A failed driver load is only logged, so the DriverManager call that follows is left to
        // fail and run reports that failure.
        if(!m_driverLoaded)setDriver(m_dbDriver);
        Properties props = new Properties();
        if ((advancedProperties != null) && !advancedProperties.isEmpty()) {
            // Copying into a new Properties object keeps the user, password and login entry added
            // below out of the shared advancedProperties object.
            props.putAll(advancedProperties);
        }
        LogLog.debug("IPFDbConnTask: URL" + m_dbURL +" connection parameters  "+props);
        if(null == m_dbConn) {
            // There are three routes. Type 9 sends the login entry name plus the advanced
            // properties and no password. A non-blank user and password are added to the
            // properties. Otherwise only the URL is passed and the advanced properties are
            // dropped, for example user "a" with a blank password.
            if(isOracleKerberos()){
                props.put(LOGIN_ENTRY_NAME,loginEntryName);
                m_dbConn = DriverManager.getConnection(m_dbURL,props);
            } else if (isValidCredential()) {
                props.put(PROP_USER,m_dbUser);
                props.put(PROP_PASSWORD,m_dbPassword);
                m_dbConn = DriverManager.getConnection(m_dbURL, props);
            } else {
                m_dbConn = DriverManager.getConnection(m_dbURL);
            }
        }

        return m_dbConn;
        
    }

    private boolean isValidCredential() {
        // Whitespace-only values count as blank, so both fields must contain visible text.
        return StringUtils.isNotBlank(m_dbUser)
                && StringUtils.isNotBlank(m_dbPassword);
    }

    // type 9 is Oracle with Kerberos authentication
    private boolean isOracleKerberos(){
        return m_dbType == 9;
    }

    /**
     * Set the driver.
     * 
     * @param driverClass the name of the JDBC driver to instantiate.
     */
    private void setDriver(String driverClass) {
        try {
            Class.forName(driverClass);
            m_driverLoaded = true;
        }
        catch(ClassNotFoundException e) {
            LogLog.error("IPFDbConnTask: Failed to load driver " + driverClass, e);
        }
        catch(Exception e) {
            LogLog.error("IPFDbConnTask: Failed to load driver " + driverClass, e);
        }
    }

    /**
     * Close the DB connection
     */
    protected void closeConnection() throws Exception
    {
        try {
            // The field is cleared only after close succeeds. If close throws, m_dbConn keeps its
            // value and the exception is logged and rethrown to run.
            if (null != m_dbConn && m_dbConn.isClosed() == false) {
            	
                m_dbConn.close();
                m_dbConn = null;
            }
        }
        catch(SQLException e) {
            LogLog.error("IPFDbConnTask: Error closing connection ", e);
            throw e;
        }

    }
}
