package org.bouncycastle.asn1.sm2;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for CFCA SADK: the SM2 ciphertext
 * {@code SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash (C3), OCTET STRING cipherText (C2) }}.
 * The shaded jar moves it to {@code cfca.sadk.org.bouncycastle.asn1.sm2}.
 */
public class ASN1SM2Cipher extends ASN1Object {

    /** {@link #getEncryptedBytes(int)}: raw x(32) || y(32) || C3(32) || C2 */
    public static final int C1C3C2 = 4;

    private final ASN1Integer xCoordinate;
    private final ASN1Integer yCoordinate;
    private final ASN1OctetString hashValue;
    private final ASN1OctetString cipherText;

    public static ASN1SM2Cipher getInstance(Object obj) {
        if (obj instanceof ASN1SM2Cipher) {
            return (ASN1SM2Cipher) obj;
        }
        return obj == null ? null : new ASN1SM2Cipher(ASN1Sequence.getInstance(obj));
    }

    private ASN1SM2Cipher(ASN1Sequence seq) {
        if (seq.size() != 4) {
            throw new IllegalArgumentException("ASN1SM2Cipher: sequence size!=4");
        }
        this.xCoordinate = ASN1Integer.getInstance(seq.getObjectAt(0));
        this.yCoordinate = ASN1Integer.getInstance(seq.getObjectAt(1));
        this.hashValue = ASN1OctetString.getInstance(seq.getObjectAt(2));
        this.cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3));
    }

    public ASN1SM2Cipher(BigInteger x, BigInteger y, byte[] hash, byte[] cipherText) {
        this.xCoordinate = new ASN1Integer(x);
        this.yCoordinate = new ASN1Integer(y);
        this.hashValue = new DEROctetString(hash);
        this.cipherText = new DEROctetString(cipherText);
    }

    public ASN1Integer getXCoordinate() {
        return xCoordinate;
    }

    public ASN1Integer getYCoordinate() {
        return yCoordinate;
    }

    public ASN1OctetString getHashValue() {
        return hashValue;
    }

    /** the raw ciphertext in the layout asked for; only {@link #C1C3C2} is known here */
    public byte[] getEncryptedBytes(int layout) {
        if (layout != C1C3C2) {
            throw new IllegalArgumentException("ASN1SM2Cipher: layout unsupported=" + layout);
        }
        return Arrays.concatenate(
                BigIntegers.asUnsignedByteArray(32, xCoordinate.getPositiveValue()),
                BigIntegers.asUnsignedByteArray(32, yCoordinate.getPositiveValue()),
                hashValue.getOctets(), cipherText.getOctets());
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(xCoordinate);
        v.add(yCoordinate);
        v.add(hashValue);
        v.add(cipherText);
        return new DERSequence(v);
    }
}
