/*
 * Stand-in for the device's hardware keystore (Android's "AndroidKeyStore" security provider),
 * which can't be had here. It offers the KeyStore type "AndroidKeyStore" and the KeyPairGenerator
 * "EC" that Env asks for. Initialised with a KeyGenParameterSpec, the generator makes a P-256 key
 * pair and stores, under the spec's alias, a chain of two certificates: one for the new public key
 * carrying the attestation challenge in an extension under OID 1.3.6.1.4.1.11129.2.1.17, signed by
 * a root key that the stand-in makes once, then the root's own certificate. Keys, certificates and
 * signatures come from BouncyCastle. On a device Android installs its provider when the process
 * starts; here whoever plays that part calls Security.addProvider(new AndroidKeyStoreProvider()).
 */
package com.mivobex.stubs;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    static final String NAME = "AndroidKeyStore";
    static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";

    private static final Provider BC = new BouncyCastleProvider();
    /** The keystore's entries, shared by every KeyStore and generator instance, as on a device. */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static KeyPair root;
    private static X509Certificate rootCertificate;

    private static final class Entry {
        final PrivateKey key;
        final Certificate[] chain;

        Entry(PrivateKey key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "stand-in for Android's hardware keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null));
    }

    private static KeyPair p256() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer,
            byte[] challenge) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
                BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 365L * 86_400_000), new X500Name("CN=" + subject), key);
        if (challenge != null) {
            // attestation version, security level, keymaster version and level, then the challenge
            builder.addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, new DERSequence(new ASN1Encodable[] {
                    new ASN1Integer(3), new ASN1Enumerated(0), new ASN1Integer(3), new ASN1Enumerated(0),
                    new DEROctetString(challenge), new DEROctetString(new byte[0]), new DERSequence(), new DERSequence()}));
        }
        return new JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BC).build(signer)));
    }

    private static synchronized X509Certificate root() throws Exception {
        if (root == null) {
            root = p256();
            rootCertificate = certificate("Keystore stand-in root", root.getPublic(), "Keystore stand-in root", root.getPrivate(), null);
        }
        return rootCertificate;
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialised");
            try {
                X509Certificate issuer = root();
                // Always a P-256 pair whatever curve or key size the spec asks for, with an
                // ordinary exportable private key; Android's generator follows the spec and keeps
                // the private key material inside the keystore.
                KeyPair pair = p256();
                X509Certificate leaf = certificate("Android Keystore Key", pair.getPublic(), "Keystore stand-in root",
                        root.getPrivate(), spec.getAttestationChallenge());
                // The chain always has two certificates, even with no attestation challenge, where
                // Android gives a single self-signed certificate.
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[] {leaf, issuer}));
                return pair;
            } catch (Exception oops) {
                throw new IllegalStateException(oops);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {}

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : ((X509Certificate) entry.chain[0]).getNotBefore();
        }

        /**
         * Importing keys throws in this stub, unlike Android's keystore, which accepts imported
         * keys and trusted certificates.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> each : ENTRIES.entrySet()) {
                if (each.getValue().chain[0].equals(cert)) return each.getKey();
            }
            return null;
        }
    }
}
