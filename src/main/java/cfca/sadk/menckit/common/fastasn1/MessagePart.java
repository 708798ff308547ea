/*
 * Reads and writes the ASN.1 header of a message. The header is an outer SEQUENCE holding an
 * INTEGER version, an optional [0] platform info, the nonce and nonce HMAC OCTET STRINGs, an
 * optional [1] source HMAC, a BOOLEAN server-random flag, an optional [2] key tag, and an OCTET
 * STRING that wraps the content info part. The byte-array constructor walks these fields left to
 * right with a running offset. encoded() writes them right to left into a scratch buffer and
 * copies out the filled tail. Its length headers count encrypted bytes that it never writes, so
 * those bytes must follow the returned array.
 */
package cfca.sadk.menckit.common.fastasn1;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.asn1.ASN1Boolean;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;

import java.io.IOException;

public class MessagePart {

    final int msgVersion; // 消息版本
    /**
     * Encoded as the BOOLEAN that follows the optional source HMAC.
     */
    final boolean serverRandomJoinin;

    final ContentInfoPart contentInfo;

    final boolean sourceHmacEnabled;
    /**
     * Count of encrypted bytes that encoded() adds into its length headers; the parsing
     * constructor sets it to 0.
     */
    final int evaluateLength;
    /**
     * After parsing, this holds a leading 0x30 tag; encoded() puts the [0] tag 0xa0 back in the
     * written bytes.
     */
    final byte[] platformInfo;

    byte[] nonce;
    byte[] nonceHmac;
    byte[] sourceHmac;
    /**
     * Index of the first source HMAC value byte, within the parsed encoding after parsing and
     * within the returned array after encoded().
     */
    int sourceHmacOffset;
    byte[] keyTag;

    /**
     * Starts a message for encoding with version fixed at 1; nonce, nonceHmac, sourceHmac and
     * keyTag stay null until their setters are called.
     */
    public MessagePart(byte[] platformInfo, boolean serverRandomJoinin,
                       boolean enveloped, boolean sourceHmacEnabled, int evaluateLength) {
        this.msgVersion = 1;
        this.platformInfo = platformInfo;
        this.serverRandomJoinin = serverRandomJoinin;
        this.sourceHmacEnabled = sourceHmacEnabled;
        this.evaluateLength = evaluateLength;
        this.contentInfo = new ContentInfoPart(enveloped);
    }

    /**
     * Input shorter than 80 bytes is rejected before any field is read. Each step reads the
     * element at offset and then advances offset past it, so the fields must come in exactly the
     * order that encoded() writes them.
     */
    public MessagePart(byte[] encoding) throws IllegalArgumentException {
        if (encoding == null || encoding.length < 80)
            throw new IllegalArgumentException("encoding==null/length<80");

        Asn1Lengths msg;
        byte[] asn1 = null;
        int offset;

        // Only the header of the outer SEQUENCE (tag 48, 0x30) is consumed; its value is the
        // remaining fields.
        msg = Asn1Lengths.from(encoding, 0, 48);
        offset = msg.headLength;

        asn1 = Asn1Lengths.asn1(encoding, offset, 2);
        msgVersion = ASN1Integer.getInstance(asn1).getValue().intValue();
        offset += asn1.length;

        platformInfo = platformInfo(encoding, offset);
        if (platformInfo != null) {
            offset += platformInfo.length;
            // The context tag is swapped for the SEQUENCE tag, so the stored value reads as a
            // plain SEQUENCE.
            platformInfo[0] = 0x30;
        }

        asn1 = Asn1Lengths.asn1(encoding, offset, 4);
        nonce = ASN1OctetString.getInstance(asn1).getOctets();
        offset += asn1.length;

        asn1 = Asn1Lengths.asn1(encoding, offset, 4);
        nonceHmac = ASN1OctetString.getInstance(asn1).getOctets();
        offset += asn1.length;

        sourceHmac = sourceHmac(encoding, offset);
        sourceHmacEnabled = sourceHmac != null;
        if (sourceHmacEnabled) {
            // Skips the tag and a single length byte to land on the first HMAC byte; this two-byte
            // header holds while the value is under 128 bytes.
            sourceHmacOffset = offset + 2;
            offset += (2 + sourceHmac.length);
        }

        asn1 = Asn1Lengths.asn1(encoding, offset, 1);
        serverRandomJoinin = ASN1Boolean.getInstance(asn1).isTrue();
        offset += asn1.length;

        keyTag = keyTag(encoding, offset);
        if (keyTag != null) {
            offset += (2 + keyTag.length);
        }

        // Only the header of the wrapping OCTET STRING is skipped; its value starts with the
        // content info part and runs on into the encrypted data.
        msg = Asn1Lengths.from(encoding, offset, 4);
        offset += msg.headLength;

        contentInfo = new ContentInfoPart(encoding, offset);

        evaluateLength = 0;
    }

    private byte[] platformInfo(byte[] encoding, int offset) {
        byte[] value = null;
        // Accepts [0] in either its constructed (0xa0) or primitive (0x80) form, and passes the
        // tag byte found as the expected tag.
        if (encoding[offset] == (byte) 0xa0 || encoding[offset] == (byte) 0x80) {
            value = Asn1Lengths.asn1(encoding, offset, (encoding[offset] & 0xFF));
        }
        return value;
    }

    private byte[] sourceHmac(byte[] encoding, int offset) {
        byte[] value = null;
        if (encoding[offset] == (byte) 0xa1 || encoding[offset] == (byte) 0x81) {
            value = Asn1Lengths.asn1(encoding, offset, (encoding[offset] & 0xFF));
            // Retagging to OCTET STRING (0x04) lets the library decode the implicitly tagged
            // value, leaving only its value bytes.
            value[0] = (byte) 0x04;
            value = ASN1OctetString.getInstance(value).getOctets();
        }
        return value;
    }

    private byte[] keyTag(byte[] encoding, int offset) {
        byte[] value = null;
        // Same retag-and-decode step as sourceHmac, for the [2] tag.
        if (encoding[offset] == (byte) 0xa2 || encoding[offset] == (byte) 0x82) {
            value = Asn1Lengths.asn1(encoding, offset, (encoding[offset] & 0xFF));
            value[0] = (byte) 0x04;
            value = ASN1OctetString.getInstance(value).getOctets();
        }
        return value;
    }

    /**
     * Uses the settings given at construction and wraps any failure, the argument checks included,
     * in a MenckitException.
     */
    public byte[] encoded() throws MenckitException {
        try {
            return encoded(sourceHmacEnabled, evaluateLength);
        } catch (Exception e) {
            throw new MenckitException(Errcode.argumentInvalid, "messageEncodedFailed", e);
        }
    }

    /**
     * Returns the header bytes that precede the encrypted data; encryptedDataLength is counted
     * into the lengths but not written. nonce and nonceHmac must be exactly 32 bytes, and keyTag
     * exactly 96 bytes unless the content is enveloped.
     */
    public byte[] encoded(boolean sourceHmacEnabled, int encryptedDataLength) throws IllegalArgumentException, IOException {
        if (nonce == null || nonce.length != 32)
            throw new IllegalArgumentException("nonce==null/length!=32");

        if (nonceHmac == null || nonceHmac.length != 32)
            throw new IllegalArgumentException("nonceHmac==null/length!=32");

        if (sourceHmacEnabled && sourceHmac == null)
            sourceHmac = new byte[32];

        if (!contentInfo.isEnveloped() && (keyTag == null || keyTag.length != 96))
            throw new IllegalArgumentException("keyTag==null/length!=96");

        // Here the local contentInfo is the byte encoding; this.contentInfo is the part object it
        // shadows.
        byte[] part, contentInfo, head;
        int length, offset;
        length = offset = 0;

        contentInfo = this.contentInfo.encoded(encryptedDataLength);

        // The 256 spare bytes cover the fixed fields: keyTag 98, boolean 3, sourceHmac 34,
        // nonceHmac 34, nonce 34 and version 3 come to 206, leaving room for the two outer length
        // headers.
        byte[] data = new byte[contentInfo.length + (platformInfo == null ? 0 : platformInfo.length) + 256];
        // offset marks the buffer end; the bytes written so far always occupy data[offset -
        // length, offset).
        offset = data.length;

        // Fields go in last to first, so each call places bytes directly in front of everything
        // written before.
        length += forward(contentInfo, data, length);

        // The length also covers encrypted bytes appended later: for example, a 40-byte content
        // info with 1000 encrypted bytes gives 1040.
        head = Asn1Lengths.head(4, contentInfo.length + encryptedDataLength);
        length += forward(head, data, length);

        if (keyTag != null) {
            length += forward(keyTag, data, length);

            head = Asn1Lengths.head(0x82, keyTag.length);
            length += forward(head, data, length);
        }

        //serverRandomJoinin
        byte[] joinin = ASN1Boolean.getInstance(isServerRandomJoinin()).getEncoded();
        length += forward(joinin, data, length);

        if (sourceHmac != null) {
            length += forward(sourceHmac, data, length);

            head = Asn1Lengths.head(0x81, sourceHmac.length);
            length += forward(head, data, length);

            // Measured from the buffer end to the start of the HMAC header; turned into a front
            // index after the copy.
            this.sourceHmacOffset = length;
        }

        length += forward(nonceHmac, data, length);
        head = Asn1Lengths.head(4, nonceHmac.length);
        length += forward(head, data, length);

        length += forward(nonce, data, length);
        head = Asn1Lengths.head(4, nonce.length);
        length += forward(head, data, length);

        //platformInfo
        if (platformInfo != null) {
            length += forward(platformInfo, data, length);
            // data[offset - length] is the first platformInfo byte just written, changed from 0x30
            // back to the [0] tag 0xa0.
            data[offset - length] = (byte) 0xa0;
        }

        //msgVersion
        byte[] version = new ASN1Integer(msgVersion).getEncoded();
        length += forward(version, data, length);

        // The outer SEQUENCE length also includes encryptedDataLength, which is not in the buffer.
        head = Asn1Lengths.head(48, length + encryptedDataLength);
        length += forward(head, data, length);

        // The encrypted data begins right after this header, at index length of the full message.
        this.contentInfo.setEciContentOffset(length);

        part = new byte[length];
        System.arraycopy(data, offset - length, part, 0, part.length);
        if (sourceHmac != null) {
            // Example: with a part length of 250 and the header starting 190 bytes from the end,
            // the header sits at index 60 and the value at 62.
            sourceHmacOffset = part.length - sourceHmacOffset + 2;
        }

        return part;
    }

    public int getMsgVersion() {
        return msgVersion;
    }

    public byte[] getPlatformInfo() {
        return platformInfo;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public byte[] getNonceHmac() {
        return nonceHmac;
    }

    public void setNonceHmac(byte[] nonceHmac) {
        this.nonceHmac = nonceHmac;
    }

    public byte[] getSourceHmac() {
        return sourceHmac;
    }

    public void setSourceHmac(byte[] sourceHmac) {
        this.sourceHmac = sourceHmac;
    }

    public int getSourceHmacOffset() {
        return sourceHmacOffset;
    }

    public boolean isServerRandomJoinin() {
        return serverRandomJoinin;
    }

    public byte[] getKeyTag() {
        return keyTag;
    }

    public void setKeyTag(byte[] keyTag) {
        this.keyTag = keyTag;
    }

    public boolean isSourceHmacEnabled() {
        return sourceHmacEnabled;
    }

    public int getEvaluateLength() {
        return evaluateLength;
    }

    public ContentInfoPart contentInfo() {
        return contentInfo;
    }

    public int getDataOffset() {
        return contentInfo.getEciContentOffset();
    }

    public int getDataLength() {
        return contentInfo.getDataLength();
    }

    // writes head just before the already filled tail of data
    private int forward(final byte[] head, final byte[] data, final int length) {
        // The caller adds the returned size to length, so the next write lands in front of this
        // one.
        System.arraycopy(head, 0, data, data.length - length - head.length, head.length);
        return head.length;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SeMessage[msgVersion=");
        sb.append(msgVersion);
        sb.append(", nonce=");
        sb.append(Strings.encodeHex(nonce));
        sb.append(", nonceHmac=");
        sb.append(Strings.encodeHex(nonceHmac));
        sb.append(", sourceHmac=");
        sb.append(Strings.encodeHex(sourceHmac));
        sb.append(", sourceHmacOffset=");
        sb.append(sourceHmacOffset);
        sb.append(", serverRandomJoinin=");
        sb.append(serverRandomJoinin);
        sb.append(", keyTag=");
        sb.append(Strings.encodeHex(keyTag));
        sb.append(", contentInfo=");
        sb.append(contentInfo);
        sb.append(", platformInfo=");
        sb.append(Strings.encodeHex(platformInfo));
        sb.append("]");

        return sb.toString();
    }

}
