/*
 * Judges by a full parse with a fresh DocumentBuilder. Null or empty input, or any parse failure,
 * counts as not a transaction.
 */
package com.lorvatix.mobile.ulantoolkit.util;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Tells a transaction text, which is a well-formed XML document, from any other data to sign.
 */
public class XMLParser {

    public boolean isTransaction(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
