/*
 * Builds and opens CMS EnvelopedData with BouncyCastle. make sends any certificate whose key is
 * not RSA down the SM2 path. open looks the recipient up by the certificate's issuer and serial,
 * unwraps an SM2-wrapped key by hand and leaves other keys to BouncyCastle. Every failure in open,
 * including a recipient that is not listed, comes back as null.
 */
package com.lorvatix.mobile.stubs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.KeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.AsymmetricKeyWrapper;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OperatorException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the native envelope code (smkernel, which can't be had here): CMS EnvelopedData
 * made and opened with BouncyCastle. The content key goes to the recipient by RSA, or for an SM2
 * certificate by SM2 encryption.
 */
final class Envelopes {

    /** Content ciphers as SymAlg numbers them: 0 DES-EDE3-CBC, 1 RC4, 2 SM4. */
    private static final ASN1ObjectIdentifier[] CIPHERS = {CMSAlgorithm.DES_EDE3_CBC,
            new ASN1ObjectIdentifier("1.2.840.113549.3.4"), CMSAlgorithm.SM4_CBC};

    private Envelopes() {
    }

    static byte[] make(byte[] data, byte[] derCertificate, int symAlg) throws Exception {
        X509CertificateHolder certificate = new X509CertificateHolder(derCertificate);
        X509Certificate x509 = new JcaX509CertificateConverter().setProvider(SimulatedKey.BC).getCertificate(certificate);
        final PublicKey publicKey = x509.getPublicKey();
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        if (publicKey.getAlgorithm().equals("RSA")) {
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(x509).setProvider(SimulatedKey.BC));
        } else {
            AsymmetricKeyWrapper sm2 = new AsymmetricKeyWrapper(new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt)) {
                @Override
                public byte[] generateWrappedKey(GenericKey key) throws OperatorException {
                    Object raw = key.getRepresentation();
                    try {
                        return sm2Cipher(Cipher.ENCRYPT_MODE, publicKey).doFinal(raw instanceof Key ? ((Key) raw).getEncoded() : (byte[]) raw);
                    } catch (GeneralSecurityException e) {
                        throw new OperatorException(e.getMessage(), e);
                    }
                }
            };
            generator.addRecipientInfoGenerator(new KeyTransRecipientInfoGenerator(
                    new IssuerAndSerialNumber(certificate.toASN1Structure()), sm2) {
            });
        }
        // symAlg indexes CIPHERS directly, so any value outside 0 to 2 throws here, and
        // ShadowCMSEnvelope reports that as ENVELOPE_FAILED.
        return generator.generate(new CMSProcessableByteArray(data),
                new JceCMSContentEncryptorBuilder(CIPHERS[symAlg]).setProvider(SimulatedKey.BC).build()).getEncoded();
    }

    /** The content, or null when the envelope is not made for this certificate. */
    static byte[] open(byte[] envelope, X509CertificateHolder certificate, final PrivateKey privateKey) {
        try {
            RecipientInformation recipient = new CMSEnvelopedData(envelope).getRecipientInfos()
                    .get(new KeyTransRecipientId(certificate.getIssuer(), certificate.getSerialNumber()));
            if (recipient == null) {
                return null;
            }
            JceKeyTransEnvelopedRecipient opener = new JceKeyTransEnvelopedRecipient(privateKey) {
                @Override
                protected Key extractSecretKey(AlgorithmIdentifier keyAlgorithm, AlgorithmIdentifier contentAlgorithm,
                                               byte[] encryptedKey) throws CMSException {
                    if (!GMObjectIdentifiers.sm2encrypt.equals(keyAlgorithm.getAlgorithm())) {
                        return super.extractSecretKey(keyAlgorithm, contentAlgorithm, encryptedKey);
                    }
                    try {
                        return new SecretKeySpec(sm2Cipher(Cipher.DECRYPT_MODE, privateKey).doFinal(encryptedKey),
                                contentAlgorithm.getAlgorithm().getId());
                    } catch (GeneralSecurityException e) {
                        throw new CMSException(e.getMessage(), e);
                    }
                }
            };
            opener.setProvider(SimulatedKey.BC);
            return recipient.getContent(opener);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher sm2Cipher(int mode, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("SM2", SimulatedKey.BC);
        cipher.init(mode, key);
        return cipher;
    }
}
