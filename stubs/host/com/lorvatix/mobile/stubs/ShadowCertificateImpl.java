/*
 * Fills a CertificateImpl from DER by calling its setters reflectively on the real object. The
 * serial goes as lowercase hex and the validity dates as Unix seconds. On a failure it returns -1,
 * and any setters that already ran keep their values.
 */
package com.lorvatix.mobile.stubs;

import com.lorvatix.mobile.ulantoolkit.certificate.CertificateImpl;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Stand-in for CertificateImpl's native side (which can't be had here): parses the DER and sets
 * the fields through CertificateImpl's own setters, as the native code does.
 */
@Implements(CertificateImpl.class)
public class ShadowCertificateImpl {

    @RealObject
    private CertificateImpl real;

    @Implementation
    protected int setCertificateImpl(byte[] certDER) {
        try {
            X509CertificateHolder holder = new X509CertificateHolder(certDER);
            PublicKey key = new JcaX509CertificateConverter().setProvider(SimulatedKey.BC).getCertificate(holder).getPublicKey();
            RDN[] cn = holder.getSubject().getRDNs(BCStyle.CN);
            set("setSubjectDN", String.class, holder.getSubject().toString());
            set("setSubjectCN", String.class, cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : "");
            set("setIssuerDN", String.class, holder.getIssuer().toString());
            set("setSerialNumber", String.class, holder.getSerialNumber().toString(16));
            set("setNotBefore", long.class, holder.getNotBefore().getTime() / 1000);
            set("setNotAfter", long.class, holder.getNotAfter().getTime() / 1000);
            // Types as CertType numbers them: 0 RSA1024, 1 RSA2048, 2 SM2.
            int type = key instanceof RSAPublicKey ? (((RSAPublicKey) key).getModulus().bitLength() > 1024 ? 1 : 0) : 2;
            real.setCertType(type);
            KeyUsage usage = KeyUsage.fromExtensions(holder.getExtensions());
            real.setCertKind(usage != null && usage.hasUsages(KeyUsage.keyEncipherment) ? 1 : 0);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private <T> void set(String setter, Class<T> type, T value) {
        ReflectionHelpers.callInstanceMethod(real, setter, ClassParameter.from(type, value));
    }
}
