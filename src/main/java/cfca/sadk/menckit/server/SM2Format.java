/*
 * Converts an SM2 ciphertext, encoded as a four-element ASN.1 SEQUENCE, into a flat byte array
 * with fixed-width fields. The sequence holds two INTEGER coordinates and two OCTET STRINGs. Both
 * static methods run the same parse and size checks and differ only in where the variable-length
 * element goes: before the 32-byte hash element, or after it. Null input, undecodable input, a
 * wrong element count and oversized fields are reported as MenckitException with argumentInvalid.
 */
package cfca.sadk.menckit.server;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

public class SM2Format {

    private SM2Format() {

    }

    /**
     * ASN1(c1x, c1y, c3, c2(DER格式)) 转换为 byte[](c1x || c1y || c2 || c3(原始格式))
     */
    public static byte[] formatToRawC1C2C3(byte[] asn1EncryptData) throws MenckitException {
        if (asn1EncryptData == null) {
            throw new MenckitException(Errcode.argumentInvalid, "asn1EncryptData==null");
        }

        // [SM2CipherEnp ::= SEQUENCE]
        final ASN1Sequence data;
        try {
            // Any decoder exception, including one for input that is not a SEQUENCE, is wrapped so
            // the caller sees a MenckitException.
            data = ASN1Sequence.getInstance(asn1EncryptData);
        } catch (Exception e) {
            throw new MenckitException(Errcode.argumentInvalid, "asn1EncryptDataInvalid", e);
        }

        if (data.size() != 4) {
            throw new MenckitException(Errcode.argumentInvalid, "asn1EncryptNode!=4");
        }

        // getPositiveValue reads the INTEGER bytes as unsigned, so a coordinate whose top bit is
        // set still gives a non-negative value. The 256-bit limit ensures the value fits the
        // 32-byte slot written below.
        BigInteger c1x = ASN1Integer.getInstance(data.getObjectAt(0)).getPositiveValue();
        if (c1x.bitLength() > 256) {
            throw new MenckitException(Errcode.argumentInvalid, "c1xBits>256");
        }

        BigInteger c1y = ASN1Integer.getInstance(data.getObjectAt(1)).getPositiveValue();
        if (c1y.bitLength() > 256) {
            throw new MenckitException(Errcode.argumentInvalid, "c1yBits>256");
        }

        byte[] c3 = DEROctetString.getInstance(data.getObjectAt(2)).getOctets();
        // c3 must be exactly 32 bytes because the output reserves a fixed 32-byte slot for it. c2
        // has no length check and may be empty, which gives a 96-byte result.
        if (c3.length != 32) {
            throw new MenckitException(Errcode.argumentInvalid, "c3Length!=32");
        }

        byte[] c2 = DEROctetString.getInstance(data.getObjectAt(3)).getOctets();

        // For a 10-byte c2 the output is 106 bytes: x at 0..31, y at 32..63, c2 at 64..73 and c3
        // at 74..105.
        byte[] output = new byte[96 + c2.length];
        // asUnsignedByteArray left-pads with zeros, so a coordinate with leading zero bytes still
        // fills its whole 32-byte field.
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, c1x), 0, output, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, c1y), 0, output, 32, 32);
        System.arraycopy(c2, 0, output, 64, c2.length);
        System.arraycopy(c3, 0, output, 64 + c2.length, 32);
        return output;
    }

    /**
     * ASN1(c1x, c1y, c3, c2(DER格式)) 转换为 byte[](c1x || c1y || c3 || c2(原始格式))
     */
    public static byte[] formatToRawC1C3C2(byte[] asn1EncryptData) throws MenckitException {
        if (asn1EncryptData == null) {
            throw new MenckitException(Errcode.argumentInvalid, "asn1EncryptData==null");
        }

        // [SM2CipherEnp ::= SEQUENCE]
        final ASN1Sequence data;
        try {
            data = ASN1Sequence.getInstance(asn1EncryptData);
        } catch (Exception e) {
            throw new MenckitException(Errcode.argumentInvalid, "asn1EncryptDataInvalid", e);
        }

        if (data.size() != 4) {
            throw new MenckitException(Errcode.argumentInvalid, "asn1EncryptNode!=4");
        }

        BigInteger c1x = ASN1Integer.getInstance(data.getObjectAt(0)).getPositiveValue();
        if (c1x.bitLength() > 256) {
            throw new MenckitException(Errcode.argumentInvalid, "c1xBits>256");
        }

        BigInteger c1y = ASN1Integer.getInstance(data.getObjectAt(1)).getPositiveValue();
        if (c1y.bitLength() > 256) {
            throw new MenckitException(Errcode.argumentInvalid, "c1yBits>256");
        }

        byte[] c3 = DEROctetString.getInstance(data.getObjectAt(2)).getOctets();
        if (c3.length != 32) {
            throw new MenckitException(Errcode.argumentInvalid, "c3Length!=32");
        }

        byte[] c2 = DEROctetString.getInstance(data.getObjectAt(3)).getOctets();

        /**
         * [SM2CipherEnp ::= SEQUENCE {
         * 		c1x ECCPointCoordInteger,
         * 		c1y ECCPointCoordInteger,
         * 		c3  SM2HashOctets,
         * 		c2  OCTET STRING
         * }]
         */
        byte[] output = new byte[96 + c2.length];
        // Here the fixed 32-byte c3 comes right after the coordinates, so c2 always starts at
        // offset 96. With a 10-byte c2 the result is again 106 bytes, but c2 occupies 96..105 and
        // c3 occupies 64..95.
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, c1x), 0, output, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, c1y), 0, output, 32, 32);
        System.arraycopy(c3, 0, output, 64, 32);
        System.arraycopy(c2, 0, output, 96, c2.length);
        return output;
    }
}
