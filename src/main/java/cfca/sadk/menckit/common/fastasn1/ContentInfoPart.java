/*
 * Parses and rebuilds the header part of a CMS-style ContentInfo holding SM2 enveloped or
 * encrypted data, leaving the encrypted content bytes outside the object. Parsing walks the DER
 * headers with Asn1Lengths and records the version, the raw recipients set, the algorithm element,
 * the inner content type, and the offset and length of the encrypted content inside the caller's
 * array. Encoding writes the same headers backwards into a scratch buffer, and the caller appends
 * exactly encryptedDataLength content bytes after the returned prefix. The enveloped flag picks
 * between the two layouts: only the enveloped form carries recipients.
 */
package cfca.sadk.menckit.common.fastasn1;

import cfca.sadk.menckit.common.asn1.SMObjectIdentifiers;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.io.IOException;

public class ContentInfoPart implements SMObjectIdentifiers
{
    final boolean enveloped;

    final String contentType;

    int cmsVersion;

    /**
     * Kept as the raw DER of the SET, including its tag and length, so it can be copied back
     * unchanged by encoded().
     */
    byte[] recipients;

    String eciContentType;

    /**
     * Raw DER of the algorithm SEQUENCE, with its header.
     */
    byte[] eciAlgorithm;

    /**
     * Index into the parsed array where the encrypted content octets begin, just after their [0]
     * implicit header.
     */
    int eciContentOffset;

    int dataLength;

    /**
     * Starts a new structure for encoding; recipients and eciAlgorithm stay null and must be set
     * before encoded() is called.
     */
    public ContentInfoPart(final boolean enveloped)
    {
        this.enveloped = enveloped;
        this.contentType = enveloped ? sm2EnvelopedData.getId().getId() : sm2EncryptedData.getId().getId();
        // Version 2 is used for the enveloped form and version 0 for the encrypted form.
        this.cmsVersion = enveloped ? 2 : 0;
        this.eciContentType = sm2Data.getId().getId();
    }

    public ContentInfoPart(final byte[] encoding, int offset)
        throws IllegalArgumentException
    {
        // Anything shorter than 80 bytes is rejected before any header is read.
        if (encoding == null || encoding.length < 80)
        {
            throw new IllegalArgumentException("encoding==null/length<80");
        }
        final Asn1Lengths contentInfo = Asn1Lengths.from(encoding, offset, 0x30);

        // Steps only past the outer header, so the next read lands on the content type OID.
        offset += contentInfo.headLength;
        byte[] asn1 = Asn1Lengths.asn1(encoding, offset, 0x06);
        ASN1ObjectIdentifier contentType = ASN1ObjectIdentifier.getInstance(asn1);
        this.contentType = contentType.getId();
        offset += asn1.length;

        // The content type decides which layout to parse, and any other type is rejected.
        if (sm2EnvelopedData.equals(contentType))
        {
            this.decodeEnvelopedData(encoding, offset);
            this.enveloped = true;
        }
        else if (sm2EncryptedData.equals(contentType))
        {
            this.decodeEncryptedData(encoding, offset);
            this.enveloped = false;
        }
        else
        {
            throw new IllegalArgumentException("contentType==" + contentType);
        }
    }

    private void decodeEnvelopedData(final byte[] encoding, int offset)
    {
        // Each wrapper ([0] content, then the inner SEQUENCE) is entered by skipping just its
        // header.
        Asn1Lengths content = Asn1Lengths.from(encoding, offset, 0xA0);
        offset += content.headLength;

        Asn1Lengths cmsData = Asn1Lengths.from(encoding, offset, 0x30);
        offset += cmsData.headLength;

        byte[] asn1 = Asn1Lengths.asn1(encoding, offset, 0x02);
        this.cmsVersion = ASN1Integer.getInstance(asn1).getValue().intValue();
        offset += asn1.length;

        // optional originatorInfo [0] is skipped
        if (encoding[offset] == (byte) 0xA0)
        {
            // The optional [0] originatorInfo is stepped over as a whole, since it would otherwise
            // be taken for the recipients SET.
            Asn1Lengths originatorInfo = Asn1Lengths.from(encoding, offset, 0xA0);
            offset += originatorInfo.asn1Length;
        }
        this.recipients = Asn1Lengths.asn1(encoding, offset, 0x31);
        offset += this.recipients.length;
        // After the recipients, parsing continues in the same way as for encrypted data.
        this.decodeEncryptedContentInfo(encoding, offset);
    }

    private void decodeEncryptedData(final byte[] encoding, int offset)
    {
        Asn1Lengths content = Asn1Lengths.from(encoding, offset, 0xA0);
        offset += content.headLength;

        Asn1Lengths cmsData = Asn1Lengths.from(encoding, offset, 0x30);
        offset += cmsData.headLength;

        byte[] asn1 = Asn1Lengths.asn1(encoding, offset, 0x02);
        this.cmsVersion = ASN1Integer.getInstance(asn1).getValue().intValue();
        offset += asn1.length;

        this.decodeEncryptedContentInfo(encoding, offset);
    }

    /**
     * Reads the EncryptedContentInfo: the inner content type must be sm2Data. The algorithm
     * element is copied whole, and for the [0] implicit content only the position and length are
     * recorded, not the bytes themselves.
     */
    private void decodeEncryptedContentInfo(final byte[] encoding, int offset)
    {
        Asn1Lengths form = Asn1Lengths.from(encoding, offset, 0x30);
        offset += form.headLength;

        byte[] asn1 = Asn1Lengths.asn1(encoding, offset, 0x06);
        ASN1ObjectIdentifier contentType = ASN1ObjectIdentifier.getInstance(asn1);
        if (!sm2Data.equals(contentType))
        {
            throw new IllegalArgumentException("contentType==" + contentType);
        }
        offset += asn1.length;
        this.eciContentType = contentType.getId();
        this.eciAlgorithm = Asn1Lengths.asn1(encoding, offset, 0x30);
        offset += this.eciAlgorithm.length;
        // 0x80 is the context-specific tag 0 in primitive form that holds the encrypted content.
        Asn1Lengths encryptData = Asn1Lengths.from(encoding, offset, 0x80);
        offset += encryptData.headLength;
        this.eciContentOffset = offset;
        this.dataLength = encryptData.valueLength;
    }

    public String getContentType()
    {
        return this.contentType;
    }

    public boolean isEnveloped()
    {
        return this.enveloped;
    }

    public int getCmsVersion()
    {
        return this.cmsVersion;
    }

    public byte[] getRecipients()
    {
        return this.recipients;
    }

    public void setRecipients(final byte[] recipients)
    {
        this.recipients = recipients;
    }

    public String getEciContentType()
    {
        return this.eciContentType;
    }

    public byte[] getEciAlgorithm()
    {
        return this.eciAlgorithm;
    }

    public void setEciAlgorithm(byte[] eciAlgorithm)
    {
        this.eciAlgorithm = eciAlgorithm;
    }

    public int getEciContentOffset()
    {
        return this.eciContentOffset;
    }

    public int getDataLength()
    {
        return this.dataLength;
    }

    public void setDataLength(int dataLength)
    {
        this.dataLength = dataLength;
    }

    /**
     * Returns only the headers and metadata that come before the encrypted content. Each enclosing
     * header counts encryptedDataLength as well, because the caller writes those bytes right after
     * the returned array.
     */
    public byte[] encoded(final int encryptedDataLength)
        throws IllegalArgumentException, IOException
    {
        if (this.enveloped && this.recipients == null)
        {
            throw new IllegalArgumentException("recipients==null");
        }
        else if (this.eciAlgorithm == null)
        {
            throw new IllegalArgumentException("eciAlgorithm==null");
        }
        // The recorded length is overwritten with the length being encoded.
        this.dataLength = encryptedDataLength;

        int length = 0;

        // the parts are written backwards from the end of the buffer
        byte[] data = new byte[(this.enveloped ? this.recipients.length : 0) + this.eciAlgorithm.length + 512];
        // The innermost header is written first, at the very end of the buffer, and each later
        // forward call lands just before the previous one.
        byte[] head = Asn1Lengths.head(0x80, encryptedDataLength);
        length += forward(head, data, length);

        // eciAlgorithm
        length += forward(this.eciAlgorithm, data, length);

        // eci contentType
        byte[] type = new ASN1ObjectIdentifier(this.eciContentType).getEncoded();
        length += forward(type, data, length);

        // sequence
        head = Asn1Lengths.head(0x30, length + encryptedDataLength);
        // The header covers everything written so far plus the content. For example, 30 bytes
        // written and 1000 content bytes give a declared length of 1030.
        length += forward(head, data, length);

        // cmsVersion
        byte[] version = new ASN1Integer(this.cmsVersion).getEncoded();

        if (this.enveloped)
        { // recipients
            // Recipients are placed before the version in the buffer, so in the output the version
            // comes first and the recipients SET follows it.
            length += forward(this.recipients, data, length);

            // cms version
            length += forward(version, data, length);
        }
        else
        { // cms version
            length += forward(version, data, length);
        }

        // sequence
        head = Asn1Lengths.head(0x30, length + encryptedDataLength);
        length += forward(head, data, length);

        // [0] content
        head = Asn1Lengths.head(0xA0, length + encryptedDataLength);
        // The [0] explicit wrapper around the CMS content.
        length += forward(head, data, length);

        // object identifier
        type = new ASN1ObjectIdentifier(this.contentType).getEncoded();
        length += forward(type, data, length);

        // contentInfo sequence
        head = Asn1Lengths.head(0x30, length + encryptedDataLength);
        length += forward(head, data, length);

        byte[] part = new byte[length];
        // The written bytes sit at the tail of the buffer, so they are copied from data.length -
        // length.
        System.arraycopy(data, data.length - length, part, 0, part.length);

        return part;
    }

    public void setEciContentOffset(final int eciContentOffset)
    {
        this.eciContentOffset = eciContentOffset;
    }

    private int forward(final byte[] head, final byte[] data, int length)
    {
        // Writes the chunk just before the length bytes already filled at the buffer's end and
        // returns its size, so the caller can add it to the running total.
        System.arraycopy(head, 0, data, data.length - length - head.length, head.length);
        return head.length;
    }

    @Override
    public String toString()
    {
        StringBuffer s = new StringBuffer();
        s.append("ContentInfo[enveloped=");
        s.append(this.enveloped);
        s.append(", contentType=");
        s.append(this.contentType);
        s.append(", cmsVersion=");
        s.append(this.cmsVersion);
        if (this.enveloped)
        {
            s.append(", recipients=");
            s.append(Strings.encodeHex(this.recipients));
        }
        s.append(", eciContentType=");
        s.append(this.eciContentType);
        s.append(", eciAlgorithm=");
        s.append(Strings.encodeHex(this.eciAlgorithm));
        s.append(", eciContentOffset=");
        s.append(this.eciContentOffset);
        s.append(", dataLength=");
        s.append(this.dataLength);
        s.append("]");
        return s.toString();
    }
}
