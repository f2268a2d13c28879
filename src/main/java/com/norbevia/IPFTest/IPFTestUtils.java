/*
 * Holds the XML names used to read the IPF configuration, which are namespace-qualified element
 * names plus attribute names. It also builds an IPFDbConnTask from one database instance element.
 * getDbConnTask reads the parameters through LogIPFConfigure.parseDBParameters and copies them
 * into the task. It throws instead of returning a partly filled task when the type, user, driver
 * or connection string is missing. A null element yields null.
 */
package com.norbevia.IPFTest;

import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFLog;

import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class IPFTestUtils
{
    // XML tag constants
    //Norbevia Internal Processing Framework tag
    protected static final String IPF_TAG = "IPF";
    protected static final String CRN_INSTANCE_TAG = "instance";
    protected static final String CRN_INSTANCES_TAG = "instances";
    protected static final String CRN_PARAMETER_TAG = "parameter";
    protected static final String CRN_VALUE_TAG = "value";
    /**
     * dom4j lookups with these names match only elements in this namespace, so elements using the
     * same local name in another namespace are not found.
     */
    protected static final Namespace nsCRN = new Namespace("crn", "http://developer.norbevia.com/schemas/crconfig/1/");
    protected static final QName qnInstances = new QName(CRN_INSTANCES_TAG, nsCRN);
    protected static final QName qnInstance = new QName(CRN_INSTANCE_TAG, nsCRN);
    protected static final QName qnParameter = new QName(CRN_PARAMETER_TAG, nsCRN);
    protected static final QName qnValue = new QName(CRN_VALUE_TAG, nsCRN);
    protected static final String NAME_ATTR = "name";
    protected static final String CLASS_ATTR = "class";
    protected static final String APPENDER_VALUE = "appender";

    //CRN Database Appender Class
    protected static final String CRN_DBMS_APPENDER_CLASS = "ipf_database";
 
    /**
     * Builds a database connection task from a database instance element.
     * 
     * @return the connection task, or null if no element is given
     * @throws Exception if a mandatory parameter is missing
     */
    protected static IPFDbConnTask getDbConnTask( Element dbInstanceElement ) throws Exception
    {
        if( dbInstanceElement == null ) {
            LogIPFLog.debug( "IPFTestUtils::getDbConnTask() - No instance element, return null." );
            return null;
        }

        IPFDbConnTask connTask = new IPFDbConnTask();

        String serverHost;
        String dbName;
        String dbUser;        
        int    dbType;
        
        // Only these map keys are read: server, name, username, password, type, driver and
        // connection_string.
        Map<String, String> dbParameterMap = LogIPFConfigure.parseDBParameters( dbInstanceElement );
        
        serverHost = dbParameterMap.get( "server" );
        dbName = dbParameterMap.get( "name" );
        dbUser = dbParameterMap.get( "username" );

        // Integer.parseInt throws NumberFormatException when the type entry is absent or not
        // numeric, so that error leaves the method before any other check.
        dbType = Integer.parseInt( dbParameterMap.get( "type" ) );

        connTask.setDBName(dbName);
        connTask.setDBUser(dbUser);
        connTask.setDBPassword(dbParameterMap.get("password"));
        connTask.setDBType(dbType);
        // A zero type is rejected here as well as in run, so a task returned by this method never
        // fails that check.
        if(connTask.getDBType() == 0) {
            String msg = "IPFTestUtils::getDbConnTask() - Database type not set.";
            LogIPFLog.debug(msg);
            throw new Exception(msg);
        }

        // types 7 and 9 may connect without a user name
        if (((null == dbUser || dbUser.length() == 0) && dbType != 7)&&(dbType != 9)) {
            String msg = "IPFTestUtils::getDbConnTask() - User not set.";
            LogIPFLog.debug(msg);
            throw new Exception(msg);
        }
        // type 9 is Oracle with Kerberos authentication
        if(dbType== 9){
            connTask.setLoginEntryName(LogIPFConfigure.getLoginEntryName());
            connTask.setAdvancedProperties(LogIPFConfigure.getAdvancedProperties());
        }
        
        String driverString = dbParameterMap.get( "driver" );
        
        // The driver is checked before the connection string, so a missing driver is the error
        // reported when both are missing.
        if(null != driverString) {
            connTask.setDBDriver(driverString);

            String dbConnectionString = dbParameterMap.get( "connection_string" );

            if (null == dbConnectionString){                
                String msg = "IPFTestUtils::getDbConnTask() - DB connection string is invalid." + 
                    " Unable to connect to audit db '" + serverHost + " " + dbName + "'." + " Return false.";
                LogIPFLog.debug(msg);

                throw new Exception(msg);
            }

            LogIPFLog.debug("IPFTestUtils::getDbConnTask() - Setting DB Connection to: " + dbConnectionString);

            // The URL is set last, so every returned task has a type, driver and URL, although the
            // password may still be null.
            connTask.setDBURL(dbConnectionString);

            return connTask;
        }
        else{
            String msg = "IPFTestUtils::getDbConnTask() - DB driver is invalid." + 
                " Unable to connect to audit db '" + serverHost + " " + dbName + "'.";
            LogIPFLog.debug(msg);
            throw new Exception(msg);
        }

    }    
}
