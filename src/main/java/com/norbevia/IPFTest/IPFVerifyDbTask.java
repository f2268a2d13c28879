/*
 * Checks the database behind a configured connection against conformance requirements and reports
 * the outcome through configuration feedback. The constructor copies connection settings from an
 * existing task. run then reads version details from JDBC metadata through getDBVersion and hands
 * them to the conformance checker. It shows the checker's output as information when the check
 * passes and as a warning otherwise, and returns whether it passed.
 */
package com.norbevia.IPFTest;

import com.norbevia.crconfig.ICnfgFeedback;
import com.ibm.cognos.conformance.CNFMCheckResult;
import com.ibm.cognos.conformance.CNFMDBVersionInfo;
import com.ibm.cognos.conformance.CNFMJDBCDatabaseChecking;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.apache.log4j.helpers.LogLog;

public class IPFVerifyDbTask extends IPFDbConnTask
{
	/**
	 * Filled on the first getDBVersion call that gets a connection, then reused by later calls.
	 */
	DatabaseMetaData m_dbMetadata = null;
	
	/**
	 * Only the fields listed here are copied from the source task.
	 */
	IPFVerifyDbTask(IPFDbConnTask connTask)
	{
		m_dbName = connTask.m_dbName;
		m_dbDriver = connTask.m_dbDriver;
		m_dbUser = connTask.m_dbUser;
		m_dbPassword = connTask.m_dbPassword;
		m_dbType = connTask.m_dbType;
		m_dbURL = connTask.m_dbURL;
		m_dbInstanceName = connTask.m_dbInstanceName;
	}

	/**
	 * Returns null when no connection or metadata is available or a SQLException occurs; SQL
	 * errors are logged here rather than thrown, and run reports the null as an error.
	 */
	private CNFMDBVersionInfo getDBVersion()
	{
		CNFMDBVersionInfo dbVerInfo = new CNFMDBVersionInfo();
		try
		{
			if(m_dbMetadata==null)
			{
				Connection conn = getConnection();
				if(conn!=null)
					m_dbMetadata = conn.getMetaData();
			}
			if(m_dbMetadata==null)
				return null;
			dbVerInfo.setDBMajorVersion(m_dbMetadata.getDatabaseMajorVersion());
			dbVerInfo.setDBMinorVersion(m_dbMetadata.getDatabaseMinorVersion());
			dbVerInfo.setProductName(m_dbMetadata.getDatabaseProductName());
			dbVerInfo.setProductVersion(m_dbMetadata.getDatabaseProductVersion());
			dbVerInfo.setDriverName(m_dbMetadata.getDriverName());
			dbVerInfo.setDriverVersion(m_dbMetadata.getDriverVersion());
			dbVerInfo.setDriverMajorVersion(m_dbMetadata.getDriverMajorVersion());
			dbVerInfo.setDriverMinorVersion(m_dbMetadata.getDriverMinorVersion());
			return dbVerInfo;
		}
		catch(SQLException se)
		{
			LogLog.error("Exception when get connection and metadata in getDBVersion() with db instance '"+getDBInstanceName()+"': ",se);
		}
		return null;
	}

	@Override
	public String getDescription() {	
		return IPFTest.m_taskDscr[6];
	}

	@Override
	public String getLabel() {
		return IPFTest.m_taskLabel;
	}
	
	@Override
	public boolean run(Object[] params, ICnfgFeedback feedback) throws Exception {
		try {
			boolean result = false;
			CNFMDBVersionInfo dbVer = getDBVersion();
			if(dbVer != null)
			{
				CNFMJDBCDatabaseChecking dbchecking = new CNFMJDBCDatabaseChecking();
				// The checker sees only the version data collected above, converted to its item
				// form.
				dbchecking.setVersionInfo(dbVer.convertToItemInfo());
				CNFMCheckResult checkResult = dbchecking.validate();
				if(checkResult != null)
				{
					result = checkResult.isCheckingOk();
					if(true == result)
						feedback.showInformational(checkResult.buildOutput());
					else
						feedback.showWarning(checkResult.buildOutput());
				}
				else
				{
					// A missing check result gives a warning, while missing version data gives an
					// error, both with the database URL appended.
					feedback.showWarning(IPFTest.m_testErrMsgString[7]+m_dbURL);
					result = false;
				}
			}
			else
			{
				feedback.showError(IPFTest.m_testErrMsgString[7]+m_dbURL);
				result = false;
			}

			// Releases the connection that getDBVersion opened before returning the result.
			closeConnection();

			return result;
		} catch (Exception e) {
			// Any failure here is reported with the same message as an unreadable version
			feedback.showError(IPFTest.m_testErrMsgString[7]+m_dbURL);
			return false;
		}
	}
}
