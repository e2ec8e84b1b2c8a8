/*
 * Read-only accessors: names as strings, validity bounds as Dates, the encoding as a String, and
 * type and usage as int codes.
 */
package com.lorvatix.mobile.ulantoolkit.certificate;

import java.util.Date;

/**
 * 证书接口
 */
public interface Certificate {

    String getSubjectDN();

    Date getNotBefore();

    Date getNotAfter();

    String getSubjectCN();

    String getIssuerDN();

    String getSerialNumber();

    String getCertEncode();

    int getCertType();

    int getCertUsage();
}
