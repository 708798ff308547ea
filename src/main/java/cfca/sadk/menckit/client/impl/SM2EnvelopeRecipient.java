/*
 * Builds the CMS recipient identifier for an SM2 certificate from the certificate's hex key
 * identifier, decoded to bytes and wrapped as a subject key identifier. A certificate that fails
 * the JVMArgs identity check is logged and rejected with certLimited.
 */
package cfca.sadk.menckit.client.impl;

import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.JVMArgs;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;

/**
 * 封装接收方标识: RecipientIdentifier
 * 
 *
 */
public class SM2EnvelopeRecipient {

    private final RecipientIdentifier recipientIdentifier;
    private final String certcode;

    public SM2EnvelopeRecipient(final SM2Cert sm2Cert) throws MenckitException {
        Args.notNull(sm2Cert, "sm2Cert");

        // The isFromCFCA value is logged before the rejection so the reason can be traced.
        if (false == JVMArgs.INSTACE.checkCFCAIdent(sm2Cert)) {
            Loggings.errorLogger.error("CERT isFromCFCA={}", sm2Cert.isFromCFCA());
            throw new MenckitException(Errcode.certLimited, "CERT NOT FROM CFCA CA");
        }

        String hexkeyId = sm2Cert.getKeyId();// 使用证书keyId作为接收方标识
        // The hex key id becomes raw bytes; the octet-string form selects the
        // subject-key-identifier choice of RecipientIdentifier.
        byte[] keyIdData = Strings.decodeHex(hexkeyId);
        recipientIdentifier = new RecipientIdentifier(new DEROctetString(keyIdData));
        // The hex string is kept only so toString can show which certificate this recipient stands
        // for.
        certcode = hexkeyId;
    }

    public RecipientIdentifier getRecipientIdentifier() {
        return recipientIdentifier;
    }

    @Override
    public String toString() {
        return String.format("[cert=%s]", certcode);
    }
}
