package com.norbevia.IPFTest;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.crconfig.ICnfgTest;
import com.norbevia.indications.LogIPFConfigure;
import com.ibm.cognos.conformance.CNFMConfiguration;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.log4j.helpers.LogLog;
import org.dom4j.Element;

/**
 * The Logging DB connection Configuration Panel Test Class called by crconfig
 */
public class IPFTest implements ICnfgTest
{	
	/**
	 * Passed to getValueElement when the IPF section is read from the configuration.
	 */
	protected static boolean m_useCfgapiEncryption = true;
    /**
     * These static arrays are shared by every instance and by IPFDbConnTask. They stay null until
     * initializeResources runs.
     */
    protected static String[] m_testErrMsgString = null;
    protected ArrayList<ICnfgTask> m_taskList = null;
    protected static String m_taskLabel; 
    protected static String[] m_taskDscr;

    /**
     * Properties loaded from the com.norbevia.indications.IPFInternal resource bundle
     * (locale ov_CA). Null values are stored as empty strings.
     * The values are set in a static initialization block so that it only needs to be done once.
     */
    private static Properties m_IPFDBConnProp = null;

    static {

        if (null == m_IPFDBConnProp)
            m_IPFDBConnProp = new Properties();

        try {
            // The locale is fixed rather than the default one. Any failure, such as a missing
            // bundle, is only logged and leaves the properties empty.
            ResourceBundle resBund = ResourceBundle.getBundle("com.norbevia.indications.IPFInternal", new Locale("ov", "CA"));
            Enumeration parmNames = resBund.getKeys();

            while (parmNames.hasMoreElements()) {
                String parmName = (String) parmNames.nextElement();
                String parmValue = resBund.getString(parmName);
                // Empty keys are skipped so no property with an empty name is stored.
                if (parmName == null || parmName.length() < 1) {
                    continue;
                }
                m_IPFDBConnProp.remove(parmName);
                if (parmValue == null) {
                    // value is allowed to be null, we just need to set it
                    m_IPFDBConnProp.setProperty(parmName, "");
                } else {
                    m_IPFDBConnProp.setProperty(parmName, parmValue);
                }
            }

        } catch (Exception e) {
            LogLog.warn("LogIPFConfigure - Unknown error during initialization");
        }
    }

    /**
     * @see com.norbevia.crconfig.ICnfgTest#initialize(com.norbevia.cclcfgapi.ICCLConfiguration, com.norbevia.crconfig.ICnfgFeedback)
     */
    public boolean initialize(ICCLConfiguration cclConfig, ICnfgFeedback feedback)
    {
        // initializeIPFParams fills this list. If reading fails, initialize returns false and
        // nothing is parsed.
        List<Element> instanceElementList = new LinkedList<Element>();
        try {
            // initialize the resource bundle which holds the error messages and task descriptions
            initializeResources(cclConfig, feedback);
            //fetch the IPF startup parameters, and return a list of config elements
            initializeIPFParams(cclConfig, instanceElementList, feedback);

        } catch (Exception e) {
            // Both helpers report their known failures through feedback before throwing.
            return false;
        }
        //parse the config elements to create a list of IPF Db appenders to be tested
        return parseIPFAppenders(instanceElementList, feedback);
    }

    /**
     * @see com.norbevia.crconfig.ICnfgTest#getTasks(java.lang.String,
     *      com.norbevia.crconfig.ICnfgFeedback)
     */
    @SuppressWarnings("unchecked")
    public ICnfgTask[] getTasks(String menuItemPath, ICnfgFeedback feedback)
    {          
        //no appenders configured
        if (m_taskList.isEmpty()) 
        {
            // After terminate the list is empty, so this message is also shown for calls made
            // after terminate.
            feedback.showInformational(m_testErrMsgString[1]);
            return null;
        }

        //if no specific appender is selected, add all the tasks
        if(null == menuItemPath || menuItemPath.length() == 0 || menuItemPath.endsWith("IPF") || (-1 == menuItemPath.indexOf("IPF")))
        {
            return addTasks(m_taskList);
        }
        //get the appender name from the path passed in
        StringTokenizer st = new StringTokenizer(menuItemPath, "/");
        // With four or more segments the fourth is the appender name, e.g. "x/y/IPF/auditDb" gives
        // "auditDb". With fewer segments the first one is used.
        if(st.countTokens() >= 4) {
        	
            for( int ii = 0; ii < 3; ii++ ) {
            	
                st.nextToken();
            }
        }
        String dbForTesting = st.nextToken();        
        Iterator it = m_taskList.iterator();
        ArrayList tmpList = new ArrayList();
        while(it.hasNext())
        {            
            ICnfgTask aTask = (ICnfgTask)it.next();
            // Exact, case-sensitive match on the appender name. No match gives an empty array, not
            // null.
            if(dbForTesting.compareTo(((IPFDbConnTask)aTask).getDBInstanceName()) == 0)
            {
                tmpList.add(aTask);                
            }    
        }  
        //returns the appropriate tasks to be executed        
        return addTasks(tmpList);       
          
    }
    
    /**
     * Builds the array of tasks to run for the given connection tasks.
     * Unless CNFM checking is disabled, a verification task is
     * also added after each connection task.
     * @param taskList the connection tasks
     * @return the tasks to run
     */
      
    private ICnfgTask[] addTasks(ArrayList taskList)
    {
      // With verification on, the array is twice the list size and i steps by 2, so each verify
      // task directly follows its connection task. For example, three tasks give six slots: conn,
      // verify, conn, verify, conn, verify.
      int i = 0;
      int tasklistSize = taskList.size();
      boolean bVerifyCNFMDisabled = verifyCNFMIsDisabled();
      
      if(!bVerifyCNFMDisabled)
      {
       tasklistSize *= 2;
      }
      ICnfgTask[] IPFtasks = new ICnfgTask[tasklistSize];
      Iterator it = taskList.iterator();
            
      while(it.hasNext())
      {
         
          // Every element of taskList must be an IPFDbConnTask, or this cast throws.
          IPFDbConnTask  testTask = (IPFDbConnTask)it.next();
          IPFtasks[i] =  testTask;
          
          if(!bVerifyCNFMDisabled)
          {
             IPFVerifyDbTask verifyTask = new IPFVerifyDbTask (testTask);
             IPFtasks[i+1] = verifyTask; //verify task
             i+=2;     
          }
          else
          {     
             i++;
          }
      }
      
      return IPFtasks;
    }
    /**
     * Check if the CNFM is disabled
     * If the configuration cannot be read
     * we get an exception and assume that the verification is enabled 
     * @return true if CNFM checking is disabled
     */

    private boolean verifyCNFMIsDisabled()
    {
        try
        {        
          CNFMConfiguration conf = CNFMConfiguration.getInstance();
          return conf.getCNFMCheckingDisabled();
        }
        catch (Exception e)
        {
           return false;
        }
          
    }

    /**
     * @see com.norbevia.crconfig.ICnfgTest#terminate(com.norbevia.crconfig.ICnfgFeedback)
     */
    public void terminate(ICnfgFeedback feedback)
    {          
        // The list object is kept, so a later getTasks finds it empty instead of null.
        if(m_taskList.size() != 0)
        {
            m_taskList.clear();
        }
    }

    /**
     * This method fetches the IPF startup parameters from the ICCLConfiguration, 
     * and adds the appender instance elements to the given list.
     * 
     * @throws CCLConfigurationException identifies the exception encountered during CCL operation.
     */
    private void initializeIPFParams(ICCLConfiguration cclConfig, List instanceElementList, ICnfgFeedback feedback) throws CCLConfigurationException {

        Element configElement = null;

        //read the configuration from Norbevia Configuration
        try {
            // get IPF subsection
            configElement = cclConfig.getValueElement(IPFTestUtils.IPF_TAG, m_useCfgapiEncryption);
        } catch (CCLConfigurationException e) {
            LogLog.error("Failed to read IPF startup parameters from ICCLConfiguration; error " + e.getMessage());
            // This relies on initializeResources having loaded the messages, which initialize does
            // first.
            feedback.showError(m_testErrMsgString[0]);
            throw e;
        }
        if (null == configElement)
        {
            LogLog.error("ICCLConfiguration returned no IPF startup parameters");
            feedback.showError(m_testErrMsgString[0]);
            // A missing IPF section is treated as a read failure, so initialize returns false.
            throw new CCLConfigurationException(9);
        }

        if (null != instanceElementList)
        {
            // iterate through instances
            List instancesElementList = configElement.elements(IPFTestUtils.qnInstances);
            int length = instancesElementList.size();
            for(int loop = 0; loop < length; loop++)
            {
                Element instancesElement = (Element)instancesElementList.get(loop);
                String nameAttr = instancesElement.attributeValue(IPFTestUtils.NAME_ATTR);
                if(null != nameAttr)
                {
                    // Only the first instances element named "appender" is read; the break ignores
                    // any later one.
                    if(nameAttr.equals(IPFTestUtils.APPENDER_VALUE))
                    {
                        // if we got here, it means this is the case for "appender"
                        instanceElementList.addAll(instancesElement.elements(IPFTestUtils.qnInstance));
                        break;
                    }
                }
            }
        }
    }


    private boolean parseIPFAppenders(List<Element> instanceElementList, ICnfgFeedback feedback){
        if(null == instanceElementList)
        {
            LogLog.warn("Logging DB Connection Test: No appenders defined");
            feedback.showWarning(m_testErrMsgString[1]);
            return false;
        }

        //instances exists, then iterate through the instance elements.
        // only database instances are interesting.
        m_taskList = new ArrayList<ICnfgTask>();
        for(Element instanceElement : instanceElementList)
        {
            if(null != instanceElement)
            {
                String classAttr = instanceElement.attribute(IPFTestUtils.CLASS_ATTR).getValue();
                String nameAttr = instanceElement.attribute(IPFTestUtils.NAME_ATTR).getValue();
                if(null != classAttr && null != nameAttr)
                {
                    // we only process database instance
                    if(classAttr.equalsIgnoreCase(IPFTestUtils.CRN_DBMS_APPENDER_CLASS))
                    {
                        Element databaseInstancesElement = instanceElement.element(IPFTestUtils.qnInstances);
                        Element databaseInstanceElement = databaseInstancesElement.element(IPFTestUtils.qnInstance);
                        // The result is ignored. An appender with bad settings is skipped after
                        // its warning while the others are still added.
                        parseJDBCConnProps(databaseInstanceElement, m_taskList, feedback, nameAttr);
                    }
                }
            }
        }

        return true;

    }


    /*
     * Parses through the db parameters, extracts driver,connection string and
     * adds a connection task to the task list.
     * 
     * @param dbInstanceElement Element for the current database instance
     * 
     * @param feedback crconfig feedback
     * 
     * @returns true parse done successfully, else false 
     */
    private boolean parseJDBCConnProps(Element dbInstanceElement, ArrayList<ICnfgTask> taskList, ICnfgFeedback feedback, String dbInstanceName)
    {
        if(null == dbInstanceElement)
        {
            LogLog.warn("Logging DB Connection Test: No appender named '" + dbInstanceName + "' defined");
            feedback.showWarning(m_testErrMsgString[1]);
            return false;
        }

        String serverHost;
        String dbName;
        String dbUser;        
        int    dbType;

        IPFDbConnTask connTask = new IPFDbConnTask();        
        connTask.setDBInstanceName(dbInstanceName);

        Map<String, String> dbParameterMap = LogIPFConfigure.parseDBParameters(dbInstanceElement);

        serverHost = dbParameterMap.get("server");
        dbName = dbParameterMap.get("name");
        dbUser = dbParameterMap.get("username");

        // A missing or non-numeric type throws NumberFormatException, which is caught neither here
        // nor in initialize.
        dbType = Integer.parseInt(dbParameterMap.get("type"));

        connTask.setDBName(dbName);
        connTask.setDBUser(dbUser);
        connTask.setDBPassword(dbParameterMap.get("password"));
        connTask.setDBType(dbType);
        // Every task receives the same shared object. IPFDbConnTask copies it before adding
        // credentials.
        if ((LogIPFConfigure.m_advancedProperties != null) && !LogIPFConfigure.m_advancedProperties.isEmpty()) {
        	connTask.setAdvancedProperties(LogIPFConfigure.m_advancedProperties);
        }
        // Here advanced properties go to every type and only the login entry name is limited to
        // type 9. IPFTestUtils passes both only for type 9.
        if(isOracleKerberosAuth(dbType)){
            connTask.setLoginEntryName(LogIPFConfigure.getLoginEntryName());
        }
        String driverString = dbParameterMap.get("driver");

        if(null != driverString) {
            connTask.setDBDriver(driverString);
            LogLog.debug("LogIPFTest: Setting DB Driver to: " + driverString);

            String dbConnectionString = dbParameterMap.get("connection_string");

            if (null == dbConnectionString){                
                LogLog.warn("IPFTest: DB connection string is invalid." + 
                    " Unable to connect to audit db '" + serverHost + " " + dbName + "'." + " Return false.");
                // A missing connection string uses message 3 and a missing driver uses message 2,
                // each followed by the type number.
                feedback.showWarning(m_testErrMsgString[3]+dbType);
                return false;
            }

            LogLog.debug("IPFTest::parseJDBCConnProps() - Setting DB Connection to: " + dbConnectionString);
            
            connTask.setDBType(dbType);
            connTask.setDBURL(dbConnectionString);
            
            taskList.add(connTask);
            
            return true;
        }else{         
            LogLog.warn("IPFTest: DB driver for '" + dbType + "'" + " is invalid." + 
                    " Unable to connect to audit db '" + serverHost + " " + dbName + "'.");
                feedback.showWarning(m_testErrMsgString[2]+dbType);
                return false;
        }
    }

    // type 9 is Oracle with Kerberos authentication
    private boolean isOracleKerberosAuth(int dbType) {
        return dbType == 9;
}

    private void initializeResources(ICCLConfiguration cclConfig, ICnfgFeedback feedback) throws Exception {
        // The arrays are rebuilt on each initialize. Slot 6 of m_taskDscr holds the verify
        // description; the other slots are indexed by IPFDbConnTask.getDescription.
        m_testErrMsgString = new String[8];
        m_taskDscr = new String[7];
         
        try {
            // A missing key throws MissingResourceException, which is shown and rethrown, leaving
            // the arrays only partly filled.
            ResourceBundle textvals = ResourceBundle.getBundle("logtest", Locale.getDefault());

            // Configure Default Resource Documents
            m_testErrMsgString[0] = textvals.getString("IPFTEST_00");
            m_testErrMsgString[1] = textvals.getString("IPFTEST_01");
            m_testErrMsgString[2] = textvals.getString("IPFTEST_02");
            m_testErrMsgString[3] = textvals.getString("IPFTEST_03");
            m_testErrMsgString[4] = textvals.getString("IPFTEST_04");
            m_testErrMsgString[5] = textvals.getString("IPFTEST_05");
            m_testErrMsgString[6] = textvals.getString("IPFTEST_06");
            m_testErrMsgString[7] = textvals.getString("IPFTEST_07");
            m_taskLabel =  textvals.getString("IPFTEST_Label");
            m_taskDscr[0] = textvals.getString("IPFTEST_Descr_MSSQL");               
            m_taskDscr[1] = textvals.getString("IPFTEST_Descr_DB2");               
            m_taskDscr[2] = textvals.getString("IPFTEST_Descr_ORA");
            m_taskDscr[3] = textvals.getString("IPFTEST_Descr_SYB");
            m_taskDscr[4] = textvals.getString("IPFTEST_Descr_DERBY");
            m_taskDscr[5] = textvals.getString("IPFTEST_Descr_INFORMIX");
            m_taskDscr[6] = textvals.getString("IPFTEST_Verify_Descr");
            
        } catch (Exception e) {
            feedback.showError(e.getMessage());
            throw e;
        }
    }

    @Override
    public String getErrMsg(int errCode) {
        if ( errCode >= 0 && errCode <= 6) {
            return m_testErrMsgString[errCode];
        }
        else {
            return null;
        }
    }
}
