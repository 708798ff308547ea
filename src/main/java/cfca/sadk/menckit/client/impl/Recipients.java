/*
 * Wraps an SM2-encrypted key in a CMS key-transport RecipientInfo and returns the DER encoding of
 * a SET that holds that single entry. buildRecipients checks both arguments, builds the entry
 * through buildRecipientInfo, and turns any failure during building or encoding into a
 * MenckitException with msgEncodeFailed.
 */
package cfca.sadk.menckit.client.impl;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.SessionLibs;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encoding;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cfca.sadk.org.bouncycastle.asn1.cms.RecipientInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * 预处理封装到接收者信息RecipientInfo 中
 *
 */
public class Recipients implements SMObjectIdentifiers {

    public static byte[] buildRecipients(final byte[] sm2EncryptData, final RecipientIdentifier recipientIdentifier) throws MenckitException {
        Args.notNull(recipientIdentifier, "recipientIdentifier");
        Args.notNull(sm2EncryptData, "sm2EncryptData");

        try {
            final Session session = SessionLibs.INSTACE.session();
            final ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
            recipientInfos.add(buildRecipientInfo(recipientIdentifier, sm2EncryptData, session));

            // The set always holds exactly one RecipientInfo, because each call builds one entry
            // for one recipient.
            final DERSet recipients = new DERSet(recipientInfos);
            return recipients.getEncoded(ASN1Encoding.DER);

        } catch (Exception e) {
            // Every exception raised inside the try, including session lookup and DER encoding
            // errors, is rethrown as msgEncodeFailed with the original kept as the cause.
            throw new MenckitException(Errcode.msgEncodeFailed, "buildRecipientInfo failed", e);
        }
    }


    private static RecipientInfo buildRecipientInfo(final RecipientIdentifier recipientIdentifier,
            final byte[] encryptedKey, final Session session) {
        // The key-encryption algorithm is the SM2 encryption OID with an explicit NULL parameter.
        final AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(sm2Encrypt.getId(), DERNull.INSTANCE);
        // The encrypted key bytes go into the octet string unchanged.
        final ASN1OctetString encKey = new DEROctetString(encryptedKey);
        final KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(recipientIdentifier, keyEncAlg, encKey);
        return new RecipientInfo(ktr);
    }
}
