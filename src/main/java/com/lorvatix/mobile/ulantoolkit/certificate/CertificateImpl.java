/*
 * Wraps one certificate given as DER bytes. getInstance stores the bytes and their Base64 text,
 * then passes the bytes to the native setCertificateImpl. A non-zero result drops the new object
 * and throws CodeException with the internal runtime code. Subject, issuer, validity dates, serial
 * number, type and usage sit in fields behind private setters and public getters. The constructor
 * is private, so other classes obtain instances through getInstance.
 */
package com.lorvatix.mobile.ulantoolkit.certificate;

import android.util.Base64;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;

import java.io.Serializable;
import java.util.Date;

/**
 * 证书接口实现类<br>
 */
public class CertificateImpl implements Certificate, Serializable {
    /**
     * Log tag for the failure path in getInstance.
     */
    private static String tag = CertificateImpl.class.getName();
    private static final long serialVersionUID = 6309889756842190700L;

    private String subjectDN; // 证书主题DN
    private Date notBefore; // 证书有效期开始日期
    private Date notAfter; // 证书有效期结束日期
    private String subjectCN; // 证书主题CN
    private String issuerDN; // 签发者DN
    private int certType; // 算法类型
    private int certUsage; // 证书用途
    private String serialNumber; // 证书序列号
    private String certEncode; // 证书BASE64编码
    private byte[] derCode; // 证书DER编码（二进制编码）

    /**
     * 获取Certificate接口实现类CertificateImpl的实例<br>
     *
     * @param certDER 证书DER编码的二进制内容
     * @return certificate 证书接口实例
     * @throws CodeException 证书不合法
     */
    public static CertificateImpl getInstance(byte[] certDER)
            throws CodeException {
        CertificateImpl certificateImpl = new CertificateImpl();
        certificateImpl.setDerCode(certDER);
        // Base64.DEFAULT breaks the output into lines and ends it with a newline, so certEncode
        // holds multi-line text; the encoded bytes are ASCII, so the default charset decodes them
        // unchanged.
        certificateImpl.setCertEncode(new String(Base64.encode(certDER, Base64.DEFAULT)));
        // Both encodings are already stored when the native check runs; its result is 0 for a
        // valid certificate and any other value for an invalid one.
        int ret = certificateImpl.setCertificateImpl(certDER);
        if (ret != 0) { // 证书不合法
            // The CodeException constructor itself logs the code in hex with the message;
            // logException below adds a second entry under this class's tag.
            CodeException codeException = new CodeException(CodeException.CFCA_ERROR_INTERNAL_RUNTIME, "Certificate Error");
            Logger2.logException(tag, "native setCertificateImpl error", codeException);
            throw codeException;
        }
        return certificateImpl;
    }

    /**
     * 绑定证书基本信息域（native实现：获取证书多种字段信息）<br>
     *
     * @param certDER 证书DER编码的二进制内容
     * @return result 0：成功，非0：证书不合法
     */
    private native int setCertificateImpl(byte[] certDER);

    /**
     * Keeps the caller's array, not a copy, and getDerCode hands back that same array.
     */
    private void setDerCode(byte[] derCode) {
        this.derCode = derCode;
    }

    private void setCertEncode(String certEncode) {
        this.certEncode = certEncode;
    }

    private void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    /**
     * Takes seconds and scales them to the milliseconds Date expects: 1,600,000,000 becomes
     * 1,600,000,000,000 ms.
     */
    private void setNotBefore(long notBefore) {
        this.notBefore = new Date(notBefore * 1000);
    }

    private void setNotAfter(long notAfter) {
        this.notAfter = new Date(notAfter * 1000);
    }

    private void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    private void setSubjectCN(String subjectCN) {
        this.subjectCN = subjectCN;
    }

    private void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String getSubjectDN() {
        return subjectDN;
    }

    @Override
    public Date getNotBefore() {
        return notBefore;
    }

    @Override
    public Date getNotAfter() {
        return notAfter;
    }

    @Override
    public String getSubjectCN() {
        return subjectCN;
    }

    @Override
    public String getIssuerDN() {
        return issuerDN;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getCertEncode() {
        return certEncode;
    }

    public byte[] getDerCode() {
        return derCode;
    }

    /**
     * Raw algorithm code; CertType.withValue maps it, with unknown codes becoming RSA1024.
     */
    public void setCertType(int certType) {
        this.certType = certType;
    }

    @Override
    public int getCertType() {
        return certType;
    }

    /**
     * Fills certUsage, the value getCertUsage returns; CertUsage.withValue maps it, with unknown
     * codes becoming Sign.
     */
    public void setCertKind(int certKind) {
        this.certUsage = certKind;
    }

    @Override
    public int getCertUsage() {
        return certUsage;
    }

    /**
     * 私有构造方法，实例通过getInstance获取，获取时做证书合法性检测，成功后返回实例对象
     */
    private CertificateImpl() {
    }
}
