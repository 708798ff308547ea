/*
 * Reads the version INTEGER after the outer SEQUENCE header, but reports a version-1 message whose
 * nonce OCTET STRING holds 16 bytes as version 0. Any other version is returned as read, and input
 * under 30 bytes is logged and rejected with dataLengthInvalid.
 */
package cfca.sadk.menckit.common.fastasn1;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;

public class Versions {

    public static int probe(byte[] encoding) throws MenckitException {
        Args.notNull(encoding, "version#encoding");
        Args.assertLimitedEncLength(encoding, "version#encoding");
        if (encoding.length < 30) {
            Loggings.errorLogger.error("version failed: encodingLength={}", encoding.length);
            throw new MenckitException(Errcode.dataLengthInvalid);
        }

        Asn1Lengths msg;
        byte[] asn1 = null;
        int version, offset;

        msg = Asn1Lengths.from(encoding, 0, 48);
        offset = msg.headLength;

        asn1 = Asn1Lengths.asn1(encoding, offset, 2);
        offset += asn1.length;

        version = ASN1Integer.getInstance(asn1).getValue().intValue();
        if (version == 1) {
            // Any element before the nonce that is not an OCTET STRING is taken as the optional
            // platform info and skipped whole.
            if (encoding[offset] != 0x04) {
                msg = Asn1Lengths.from(encoding, offset, (encoding[offset] & 0xFF));
                offset += msg.asn1Length;
            }

            if (encoding[offset] == 0x04) {
                // The byte 0x04 found here is passed as the expected tag.
                msg = Asn1Lengths.from(encoding, offset, encoding[offset]);
                if (msg.valueLength == 16) version = 0;
            }
        }

        return version;
    }
}
