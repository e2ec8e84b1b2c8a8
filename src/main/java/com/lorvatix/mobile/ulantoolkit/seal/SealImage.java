/*
 * Carries the fields decoded from seal image bytes. Getters are public while setters are
 * package-private and final, so only classes in this package, such as SealImageParser, fill it in;
 * any field not set stays null.
 */
package com.lorvatix.mobile.ulantoolkit.seal;

import java.util.Date;

/**
 * 印章图像
 */
public class SealImage {
    /**
     * Raw image bytes, which getImageData returns as the stored array itself.
     */
    private byte[] imageData;
    private String subject;
    private String description;
    private String organization;
    private String user;
    /**
     * Built from a value already in milliseconds, unlike the seconds that CertificateImpl scales.
     */
    private Date dateFrom;
    private Date dateTo;

    /**
     * 获取印章图像数据
     *
     * @return byte[]
     */
    public byte[] getImageData() {
        return imageData;
    }

    /**
     * 获取印章主题
     *
     * @return String
     */
    public String getSubject() {
        return subject;
    }

    /**
     * 获取印章描述
     *
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**
     * 获取印章的组织机构
     *
     * @return String
     */
    public String getOrganization() {
        return organization;
    }

    /**
     * 获取印章使用者
     *
     * @return String
     */
    public String getUser() {
        return user;
    }

    /**
     * 获取有效期起始时间
     *
     * @return Date
     */
    public Date getDateFrom() {
        // Returns the stored Date, so changes made through it show here as well.
        return dateFrom;
    }

    /**
     * 获取有效期截至时间
     *
     * @return Date
     */
    public Date getDateTo() {
        return dateTo;
    }

    final void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    final void setSubject(String subject) {
        this.subject = subject;
    }

    final void setDescription(String description) {
        this.description = description;
    }

    final void setOrganization(String organization) {
        this.organization = organization;
    }

    final void setUser(String user) {
        this.user = user;
    }

    final void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    final void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }
}
