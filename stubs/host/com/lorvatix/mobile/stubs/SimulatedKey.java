package com.lorvatix.mobile.stubs;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

/**
 * Stand-in for the Ulan key itself (a device that can't be had here): one simulated key behind every
 * transport. It keeps its serial, PIN, key pairs, certificates and seal while the process lives,
 * and answers each command APDU it is sent with a reply computed from it.
 *
 * <p>Command APDU: CLA INS P1 P2, a 2-byte length, then at most 160 data bytes; CLA 0x90 says more
 * of the same command follows, 0x80 ends it. Reply: a 2-byte length, then data and the 2-byte
 * status, at most 147 bytes in all; status 0x6100 says GET RESPONSE (INS 0xC0) fetches more.
 */
public final class SimulatedKey {

    public static final String SERIAL = "ULANKEY00012345";
    /** A second key nearby, with its own serial and PIN, sharing this key's key pairs. */
    public static final String OTHER_SERIAL = "ULANKEY00067890";
    public static final String FIRST_PIN = "123456";
    static final Provider BC = new BouncyCastleProvider();

    static final int INS_HELLO = 0x10;
    static final int INS_CHANGE_PIN = 0x20;
    static final int INS_FETCH_CERT = 0x30;
    static final int INS_FETCH_SEAL = 0x40;
    static final int INS_SIGN = 0x50;
    static final int INS_SIGN_HASH = 0x52;
    static final int INS_DECRYPT = 0x60;
    static final int INS_GET_RESPONSE = 0xC0;

    static final int SW_OK = 0x9000;
    /**
     * The low byte is always zero here, while ISO 7816-4 puts the count of bytes still waiting in
     * the low byte of 61XX.
     */
    static final int SW_MORE = 0x6100;
    /**
     * ISO 7816-4 reads 63CX as a failed check with X tries left, so 63C0 means none are left; this
     * key keeps accepting PIN attempts however many fail.
     */
    static final int SW_WRONG_PIN = 0x63C0;
    static final int SW_WRONG_LENGTH = 0x6700;
    static final int SW_WRONG_DATA = 0x6A80;
    static final int SW_NOT_FOUND = 0x6A88;
    static final int SW_UNKNOWN_INS = 0x6D00;

    static final int MAX_REPLY = 147;

    /** Key pairs and certificates per cert type (RSA1024, RSA2048, SM2) and usage (sign, encrypt). */
    private static KeyPair[][] keyPairs;
    private static X509CertificateHolder[][] certificates;
    private static SimulatedKey instance;
    private static SimulatedKey other;

    private final String serial;
    private String pin = FIRST_PIN;
    private boolean answering = true;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];

    private SimulatedKey(String serial) {
        this.serial = serial;
        makeKeys();
    }

    public static synchronized SimulatedKey get() {
        if (instance == null) {
            instance = new SimulatedKey(SERIAL);
        }
        return instance;
    }

    public static synchronized SimulatedKey get(String serial) {
        if (OTHER_SERIAL.equals(serial)) {
            if (other == null) {
                other = new SimulatedKey(OTHER_SERIAL);
            }
            return other;
        }
        return get();
    }

    /** Puts new keys in place of the old ones: first PIN, answering, no command under way. */
    public static synchronized SimulatedKey replace() {
        instance = null;
        other = null;
        return get();
    }

    public String getSerial() {
        return serial;
    }

    /** A key that stops answering lets every command go unanswered. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public X509CertificateHolder certificate(int certType, int usage) {
        return certificates[certType][usage];
    }

    /**
     * One command APDU in, its reply out; null when the key gives no reply.
     */
    public synchronized byte[] process(byte[] apdu) {
        if (!answering) {
            return null;
        }
        if (apdu.length < 6 || ((apdu[4] & 0xFF) << 8 | apdu[5] & 0xFF) != apdu.length - 6) {
            return reply(new byte[0], SW_WRONG_LENGTH);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        if (cla == 0xB0) {
            // The host closes its session.
            command.reset();
            pending = new byte[0];
            return reply(new byte[0], SW_OK);
        }
        command.write(apdu, 6, apdu.length - 6);
        if (cla == 0x90) {
            return reply(new byte[0], SW_OK);
        }
        byte[] data = command.toByteArray();
        command.reset();
        if (ins == INS_GET_RESPONSE) {
            return nextPart();
        }
        try {
            pending = execute(ins, apdu[2] & 0xFF, apdu[3] & 0xFF, data);
            return nextPart();
        } catch (KeyError e) {
            pending = new byte[0];
            return reply(new byte[0], e.sw);
        } catch (java.io.IOException e) {
            pending = new byte[0];
            return reply(new byte[0], SW_WRONG_DATA);
        }
    }

    private byte[] nextPart() {
        int room = MAX_REPLY - 4;
        byte[] part = Arrays.copyOf(pending, Math.min(room, pending.length));
        pending = Arrays.copyOfRange(pending, part.length, pending.length);
        return reply(part, pending.length > 0 ? SW_MORE : SW_OK);
    }

    private static byte[] reply(byte[] data, int sw) {
        ByteBuffer buffer = ByteBuffer.allocate(data.length + 4);
        buffer.putShort((short) (data.length + 2)).put(data).putShort((short) sw);
        return buffer.array();
    }

    private byte[] execute(int ins, int p1, int p2, byte[] data) throws KeyError, java.io.IOException {
        ByteBuffer in = ByteBuffer.wrap(data);
        switch (ins) {
            case INS_HELLO:
                return serial.getBytes(StandardCharsets.UTF_8);
            case INS_CHANGE_PIN: {
                checkPin(readPin(in));
                String newPin = readPin(in);
                if (newPin.isEmpty()) {
                    throw new KeyError(SW_WRONG_DATA);
                }
                pin = newPin;
                return new byte[0];
            }
            case INS_FETCH_CERT:
                return certificateOf(p1, p2).getEncoded();
            case INS_FETCH_SEAL:
                return seal();
            case INS_SIGN:
            case INS_SIGN_HASH: {
                checkPin(readPin(in));
                byte[] content = Arrays.copyOfRange(data, in.position(), data.length);
                return sign(p1 & 0x0F, p2 >> 4, p2 & 0x0F, content, ins == INS_SIGN_HASH);
            }
            case INS_DECRYPT: {
                checkPin(readPin(in));
                byte[] envelope = Arrays.copyOfRange(data, in.position(), data.length);
                byte[] plain = Envelopes.open(envelope, certificateOf(p1, 1), keyPairOf(p1, 1).getPrivate());
                if (plain == null) {
                    throw new KeyError(SW_WRONG_DATA);
                }
                return plain;
            }
            default:
                throw new KeyError(SW_UNKNOWN_INS);
        }
    }

    private static String readPin(ByteBuffer in) throws KeyError {
        if (!in.hasRemaining()) {
            throw new KeyError(SW_WRONG_LENGTH);
        }
        int length = in.get() & 0xFF;
        if (length > in.remaining()) {
            throw new KeyError(SW_WRONG_LENGTH);
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void checkPin(String given) throws KeyError {
        if (!pin.equals(given)) {
            throw new KeyError(SW_WRONG_PIN);
        }
    }

    private X509CertificateHolder certificateOf(int certType, int usage) throws KeyError {
        if (certType > 2 || usage > 1) {
            throw new KeyError(SW_NOT_FOUND);
        }
        return certificates[certType][usage];
    }

    private KeyPair keyPairOf(int certType, int usage) throws KeyError {
        certificateOf(certType, usage);
        return keyPairs[certType][usage];
    }

    /** Hash codes as SignHash numbers them: 0 SHA1, 1 SM3, 2 SHA256, 4 SHA512, 5 MD5. */
    private static final String[] HASH_NAMES = {"SHA1", "SM3", "SHA256", null, "SHA512", "MD5"};
    private static final ASN1ObjectIdentifier[] HASH_OIDS = {OIWObjectIdentifiers.idSHA1,
            org.bouncycastle.asn1.gm.GMObjectIdentifiers.sm3, NISTObjectIdentifiers.id_sha256, null,
            NISTObjectIdentifiers.id_sha512, org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.md5};

    /**
     * Signs with the signing key of certType: format 0 is the bare signature, 1 a detached and 2
     * an attached CMS SignedData. With externHash the content is the digest itself.
     */
    private byte[] sign(int certType, int hash, int format, byte[] content, boolean externHash) throws KeyError {
        if (hash >= HASH_NAMES.length || HASH_NAMES[hash] == null || format > 2) {
            throw new KeyError(SW_WRONG_DATA);
        }
        KeyPair keyPair = keyPairOf(certType, 0);
        boolean sm2 = certType == 2;
        String algorithm = HASH_NAMES[hash] + "with" + (sm2 ? "SM2" : "RSA");
        try {
            if (format == 0) {
                Signature signature;
                if (!externHash) {
                    signature = Signature.getInstance(algorithm, BC);
                    signature.initSign(keyPair.getPrivate());
                    signature.update(content);
                    return signature.sign();
                }
                if (sm2) {
                    return signSm2Digest(keyPair, content);
                }
                signature = Signature.getInstance("NONEwithRSA", BC);
                signature.initSign(keyPair.getPrivate());
                signature.update(new DigestInfo(new AlgorithmIdentifier(HASH_OIDS[hash], DERNull.INSTANCE), content).getEncoded());
                return signature.sign();
            }
            ContentSigner signer = new JcaContentSignerBuilder(algorithm).setProvider(BC).build(keyPair.getPrivate());
            DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
            if (externHash) {
                digests = givenDigest(digests, content);
            }
            SignerInfoGenerator signerInfo = new JcaSignerInfoGeneratorBuilder(digests).build(signer, certificates[certType][0]);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(signerInfo);
            generator.addCertificate(certificates[certType][0]);
            return generator.generate(new CMSProcessableByteArray(content), format == 2).getEncoded();
        } catch (Exception e) {
            throw new KeyError(SW_WRONG_DATA);
        }
    }

    /**
     * SM2 signature of a digest the host computed, taken as e: r = (e + x1) mod n, s = (1 + d)^-1
     * (k - r d) mod n, DER-encoded as SEQUENCE { r, s }.
     */
    private static byte[] signSm2Digest(KeyPair keyPair, byte[] digest) throws Exception {
        ECPrivateKeyParameters key = (ECPrivateKeyParameters) PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());
        ECDomainParameters domain = key.getParameters();
        BigInteger n = domain.getN();
        BigInteger d = key.getD();
        BigInteger e = new BigInteger(1, digest);
        SecureRandom random = new SecureRandom();
        while (true) {
            BigInteger k = new BigInteger(n.bitLength(), random).mod(n);
            if (k.signum() == 0) {
                continue;
            }
            BigInteger x1 = domain.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = e.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return new DERSequence(new ASN1Integer(r), new ASN1Integer(s)).getEncoded();
            }
        }
    }

    /** Digest calculators that answer the digest the host computed instead of hashing. */
    private static DigestCalculatorProvider givenDigest(final DigestCalculatorProvider real, final byte[] digest) {
        return algorithm -> {
            final DigestCalculator calculator = real.get(algorithm);
            return new DigestCalculator() {
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return calculator.getAlgorithmIdentifier();
                }

                @Override
                public OutputStream getOutputStream() {
                    return OutputStream.nullOutputStream();
                }

                @Override
                public byte[] getDigest() {
                    return digest;
                }
            };
        };
    }

    /**
     * The seal in the entries SealDataResolver reads: the serial (type 16), then the seal (type 17)
     * with the fields SealImageParser reads.
     */
    private byte[] seal() {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        writeField(fields, sealImage());
        writeField(fields, ("User of " + serial).getBytes(StandardCharsets.UTF_8));
        writeField(fields, "Lorvatix Test Organization".getBytes(StandardCharsets.UTF_8));
        writeField(fields, "Personal seal".getBytes(StandardCharsets.UTF_8));
        writeField(fields, certificates[0][0].getSubject().toString().getBytes(StandardCharsets.UTF_8));
        ByteBuffer dates = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        dates.putLong(certificates[0][0].getNotBefore().getTime()).putLong(certificates[0][0].getNotAfter().getTime());
        fields.write(dates.array(), 0, 16);
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        writeEntry(entries, 16, serial.getBytes(StandardCharsets.UTF_8));
        writeEntry(entries, 17, fields.toByteArray());
        return entries.toByteArray();
    }

    private static void writeField(ByteArrayOutputStream out, byte[] value) {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.length).array(), 0, 4);
        out.write(value, 0, value.length);
    }

    private static void writeEntry(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(type).array(), 0, 4);
        writeField(out, value);
    }

    private static byte[] sealImage() {
        try (InputStream in = SimulatedKey.class.getResourceAsStream("seal.png")) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException("seal.png is missing", e);
        }
    }

    /** Made once a process: the key pairs and their certificates. */
    private static synchronized void makeKeys() {
        if (keyPairs != null) {
            return;
        }
        try {
            KeyPair[][] pairs = new KeyPair[3][2];
            X509CertificateHolder[][] certs = new X509CertificateHolder[3][2];
            String[] names = {"RSA1024", "RSA2048", "SM2"};
            for (int type = 0; type < 3; type++) {
                KeyPairGenerator generator;
                if (type == 2) {
                    generator = KeyPairGenerator.getInstance("EC", BC);
                    generator.initialize(new ECGenParameterSpec("sm2p256v1"));
                } else {
                    generator = KeyPairGenerator.getInstance("RSA", BC);
                    generator.initialize(type == 0 ? 1024 : 2048);
                }
                for (int usage = 0; usage < 2; usage++) {
                    pairs[type][usage] = generator.generateKeyPair();
                    certs[type][usage] = issue(pairs[type][usage], names[type], usage, type == 2);
                }
            }
            keyPairs = pairs;
            certificates = certs;
        } catch (Exception e) {
            throw new IllegalStateException("the key's certificates could not be made", e);
        }
    }

    private static X509CertificateHolder issue(KeyPair keyPair, String typeName, int usage, boolean sm2) throws Exception {
        long now = System.currentTimeMillis();
        X500Name subject = new X500Name("CN=" + SERIAL + " " + typeName + (usage == 0 ? " Sign" : " Encrypt")
                + ",O=Lorvatix,C=CN");
        // Self-issued: each certificate is signed by its own key.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(now * 8 + typeName.length() * 2L + usage),
                new Date(now - 86400000L), new Date(now + 365L * 86400000L), subject, keyPair.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage == 0
                ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                : KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
        PrivateKey signingKey = keyPair.getPrivate();
        return builder.build(new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA").setProvider(BC).build(signingKey));
    }

    /** A status word the key answers instead of data. */
    static final class KeyError extends Exception {
        final int sw;

        KeyError(int sw) {
            super(String.format("SW %04X", sw));
            this.sw = sw;
        }
    }
}
