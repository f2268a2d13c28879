// Stand-in for the conformance library's database version info, filled from JDBC metadata.
package com.ibm.cognos.conformance;

public class CNFMDBVersionInfo
{
    private int m_dbMajorVersion;
    private int m_dbMinorVersion;
    private String m_productName;
    private String m_productVersion;
    private String m_driverName;
    private String m_driverVersion;
    private int m_driverMajorVersion;
    private int m_driverMinorVersion;

    public void setDBMajorVersion(int value) { m_dbMajorVersion = value; }
    public void setDBMinorVersion(int value) { m_dbMinorVersion = value; }
    public void setProductName(String value) { m_productName = value; }
    public void setProductVersion(String value) { m_productVersion = value; }
    public void setDriverName(String value) { m_driverName = value; }
    public void setDriverVersion(String value) { m_driverVersion = value; }
    public void setDriverMajorVersion(int value) { m_driverMajorVersion = value; }
    public void setDriverMinorVersion(int value) { m_driverMinorVersion = value; }

    public CNFMItemInfo convertToItemInfo()
    {
        return new CNFMItemInfo(m_productName, m_productVersion, m_dbMajorVersion, m_dbMinorVersion,
                m_driverName, m_driverVersion);
    }
}
