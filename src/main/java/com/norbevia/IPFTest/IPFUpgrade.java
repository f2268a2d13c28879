/*
 * Decides whether any configured database log store needs an upgrade. The public entry point
 * parses startup parameters into a list of appender elements. checkDBsForUpgrade walks that list
 * and passes the first database instance of each DBMS appender to checkDBUpgrade. checkDBUpgrade
 * opens a connection, consults LogDbStoreFactory and closes the connection again, and the first
 * true result ends the search.
 */
package com.norbevia.IPFTest;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogIPFConfigure;
import com.norbevia.indications.LogIPFLog;
import com.norbevia.indications.dbstore.LogDbStoreFactory;

import java.sql.Connection;
import java.util.LinkedList;

import org.dom4j.Element;

public class IPFUpgrade {

	/**
	 * A failure in either stage is rethrown as a plain Exception whose message names the stage and
	 * appends the original message.
	 */
	public static boolean auditDatabasesRequireUpgrade(ICCLConfiguration cclConfig) throws Exception 
	{
		LinkedList instanceElementList = new LinkedList();
		try
		{
			LogIPFConfigure.parseIPFStartupParams(cclConfig, instanceElementList);
		}
		catch(Exception e)
		{
			throw new Exception("IPFUpgrade::auditDatabasesRequireUpgrade() - Failed to parse IPF startup params. " + e.getMessage());	
			
		}        
		try
		{
			return checkDBsForUpgrade(instanceElementList);
		}
		catch(Exception e)
		{
			throw new Exception("IPFUpgrade::auditDatabasesRequireUpgrade() - Failed to check db for upgrade. " + e.getMessage());	
		}
	}
	
	/**
	 * Returns true as soon as one database needs upgrading, so later appenders are not checked:
	 * with three DBMS appenders where the second needs upgrading, the third is never opened.
	 */
	private static boolean checkDBsForUpgrade(LinkedList instanceElementList)	throws Exception
	{	
		
		if (null == instanceElementList)
		{
			LogIPFLog.warn("IPFUpgrade::checkDBsForUpgrade() - No db appenders defined, so no upgrade is required." );
			return false;
		}

		int length = instanceElementList.size();	

		for(int loop=0; loop<length; loop++)
		{			
			Element instanceElement = (Element)instanceElementList.get(loop);
									
			if (null != instanceElement)
			{
				String classAttr = instanceElement.attribute(IPFTestUtils.CLASS_ATTR).getValue();
				String nameAttr = instanceElement.attribute(IPFTestUtils.NAME_ATTR).getValue();

				if (null != classAttr && null != nameAttr)
				{
					// Appenders of other classes are skipped, and the class comparison ignores
					// case.
					if (classAttr.equalsIgnoreCase(IPFTestUtils.CRN_DBMS_APPENDER_CLASS))
					{									
						Element databaseInstancesElement = instanceElement.element(IPFTestUtils.qnInstances);
						if(databaseInstancesElement != null)
						{																
							// element() returns the first matching child, so only the first
							// instance under each instances element is examined.
							Element databaseInstanceElement = databaseInstancesElement.element(IPFTestUtils.qnInstance);			
							boolean result = checkDBUpgrade(databaseInstanceElement);

							if (true == result)
							{
								return true;
							}
						}
					}
				}
			}
		}	
		
		LogIPFLog.debug("IPFUpgrade::checkDBsForUpgrade() - No upgrade is required." );
		return false;		
	}
	
	private static boolean checkDBUpgrade(Element dbInstanceElement) throws Exception
	{	
		LogIPFLog.debug("IPFUpgrade::checkDBUpgrade() - begin.");
		boolean result = false;
		IPFDbConnTask connTask = null;
		try
		{
			connTask = IPFTestUtils.getDbConnTask(dbInstanceElement);
		}
		catch(Exception e)
		{
			LogIPFLog.debug("IPFUpgrade::checkDBUpgrade() - Unable to get DB conn task.", e);
			throw e;
		}
		// Without a connection task there is nothing to inspect, which counts as needing no
		// upgrade.
		if (connTask == null)
			return false;

		Connection conn = null;
		try{
			try
			{
				conn = connTask.getConnection();
			}
			catch(Exception e)
			{
				LogIPFLog.error("IPFUpgrade::checkDBUpgrade() - Failed to connect to " + connTask.getDBURL(), e);
				throw e;
			}
			if (conn == null)
			{
				String msg = "IPFUpgrade::checkDBUpgrade() - The connection to " + connTask.getDBURL() + " is null.";
				LogIPFLog.error(msg);
				throw new Exception(msg);
			}

			LogDbStoreFactory dbFactory = new LogDbStoreFactory();
			// An empty database reports false without further questions, and
			// databaseRequiresUpgrade is only called after isDatabaseEmpty on the same factory
			// instance.
			if (true == dbFactory.isDatabaseEmpty(conn))
			{
				result = false;
			}
			else
			{
				try
				{
					result = dbFactory.databaseRequiresUpgrade();
				}
				catch(Exception e)
				{
					LogIPFLog.error("IPFUpgrade::checkDBUpgrade() - Exception when call databaseRequiresUpgrade() - ", e);
					throw e;
				}
			}
		}
		finally
		{
			// Runs after success and after any exception raised once the task exists, so the
			// connection is released even when connecting or the upgrade query fails.
			connTask.closeConnection();
		}	
		LogIPFLog.debug("IPFUpgrade::checkDBUpgrade() - succeed, return " + result);
		return result;
	}	
	

}
