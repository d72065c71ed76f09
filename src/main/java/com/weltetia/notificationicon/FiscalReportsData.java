/*
 * Value holder, read-only through its getters, pairing a device code with a report's one-based ID
 * and display name; GlobalData.loadFiscalReports builds one per configured report.
 */
package com.weltetia.notificationicon;

public class FiscalReportsData {

    private int deviceCode = 0;
    private int fiscalReportID = 0;
    private String fiscalReportName = "";

    public FiscalReportsData(int deviceCode, int fiscalReportID, String fiscalReportName){
        this.deviceCode = deviceCode;
        this.fiscalReportID = fiscalReportID;
        this.fiscalReportName = fiscalReportName;
    }

    public int getDeviceCode(){
        return this.deviceCode;
    }
    public String getFiscalReportName(){
        return this.fiscalReportName;
    }

    public int getFiscalReportID(){
        return this.fiscalReportID;
    }
}
