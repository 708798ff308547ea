/*
 * Accepts only the three SM4 algorithm identifiers and returns the argument unchanged so it can be
 * used inline; any other value fails with msgFormatInvalid, including null, since equals(null) is
 * false.
 */
package cfca.sadk.menckit.common.helper;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class Algorithms implements SMObjectIdentifiers {

    public static ASN1ObjectIdentifier checkOID(ASN1ObjectIdentifier algorithmOID) throws
            MenckitException {
        boolean supportOID = sm4Encrypt.equals(algorithmOID) || sm4GCM.equals(algorithmOID)
                || sm4CBC.equals(algorithmOID);
        if (!supportOID) {
            throw new MenckitException(Errcode.msgFormatInvalid, "decryptMessage failed: algorithm not for sm4EncryptedType->" + algorithmOID);
        }
        return algorithmOID;
    }
}
