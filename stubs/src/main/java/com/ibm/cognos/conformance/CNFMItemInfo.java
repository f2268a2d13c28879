// Stand-in for the conformance library's item info: the database product and driver that a check reads.
package com.ibm.cognos.conformance;

public class CNFMItemInfo
{
    final String productName;
    final String productVersion;
    final int majorVersion;
    final int minorVersion;
    final String driverName;
    final String driverVersion;

    CNFMItemInfo(String productName, String productVersion, int majorVersion, int minorVersion,
                 String driverName, String driverVersion)
    {
        this.productName = productName;
        this.productVersion = productVersion;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.driverName = driverName;
        this.driverVersion = driverVersion;
    }
}
