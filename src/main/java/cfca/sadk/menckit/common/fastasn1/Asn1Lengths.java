/*
 * Reads and writes DER tag-length headers directly on byte arrays, without building an ASN.1
 * object tree. The from method parses one header at an offset, the asn1 method uses it to copy a
 * whole element, and the head method produces a header for a given tag and value length. Only
 * single-byte tags and definite lengths of up to four length bytes are handled.
 */
package cfca.sadk.menckit.common.fastasn1;

/**
 * <p>
 * this a class wrapped sa asn1-lengths
 */
public final class Asn1Lengths
{
    // total tag asn1-length, total( tag + length + value ) length.
    public final long asn1Length;

    // tag + length length.
    public final int headLength;

    // tag value length.
    public final int valueLength;

    /**
     * Package-private, so instances only come from from().
     */
    Asn1Lengths(final long asn1Length, final int headLength, final int valueLength)
    {
        this.asn1Length = asn1Length;
        this.headLength = headLength;
        this.valueLength = valueLength;
    }

    /**
     * parse an asn1-tag lengths from the tag octets array.
     */
    public static Asn1Lengths from(final byte[] encoding, int offset, final int asn1Tag)
        throws IllegalArgumentException
    {
        if (encoding == null || encoding.length < 2)
        {
            throw new IllegalArgumentException("asn1Tag - encoding is null or too small");
        }

        // Passing 0 as asn1Tag accepts any tag byte; otherwise the first byte must match exactly.
        int tag = encoding[offset++] & 0xFF;
        if (asn1Tag != 0 && tag != asn1Tag)
        {
            throw new IllegalArgumentException("asn1Tag - unexpected tag value");
        }

        // calculate the head length
        int headLength = 1, valueLength = encoding[offset++] & 0xFF;
        // The tag byte and the first length byte give a minimum header of 2.
        headLength++;

        // if there is not DER encoding, So throws a exception.
        if (valueLength == 0x80)
        {
            // 0x80 is the indefinite-length form, which DER does not allow.
            throw new IllegalArgumentException("asn1Tag - BER tag found");
        }
        else if (valueLength > 127)
        { // DER tag.
            // Long form: the low 7 bits give how many length bytes follow. For example, 30 82 01
            // 00 has two length bytes, a value length of 256, a head length of 4 and an asn1Length
            // of 260.
            int tagLength = valueLength & 0x7F;

            // check the tag length max value
            if (tagLength > 4)
            {
                throw new IllegalArgumentException("asn1Tag - DER tagLength more than 4 bytes: " + tagLength);
            }

            // EOF found.
            if (encoding.length < offset + tagLength)
            {
                throw new IllegalArgumentException("asn1Tag - EOF found encodingLength");
            }

            // read for the encodingLength a tagLength
            headLength += tagLength;
            // Reset because it still holds the first length byte, and the loop rebuilds it
            // big-endian from the following bytes.
            valueLength = 0;

            for (int i = 0, octet; i < tagLength; i++)
            {
                octet = encoding[offset++] & 0xFF;
                valueLength = (valueLength << 8) + octet;
            }

            // the encodingLength could not less than 0
            if (valueLength < 0)
            {
                // Four length bytes with the top bit set overflow the int and show up as negative
                // here.
                throw new IllegalArgumentException("asn1Tag - negative valueLength found");
            }
        }

        // check the asn1 tag total length
        long asn1Length = (long) headLength + valueLength;
        // The sum is done in long, so a large value length cannot wrap around.
        if (asn1Length < 0)
        {
            throw new IllegalArgumentException("asn1Tag - negative asn1Length found");
        }
        return new Asn1Lengths(asn1Length, headLength, valueLength);
    }

    /**
     * copy a whole asn1-tag (head and value).
     */
    public static byte[] asn1(final byte[] encoding, final int offset, final int asn1Tag)
        throws IllegalArgumentException
    {
        final Asn1Lengths form = from(encoding, offset, asn1Tag);

        // EOF found.
        if (form.asn1Length > (long) encoding.length - offset)
        {
            throw new IllegalArgumentException("asn1Tag - EOF found asn1Length");
        }

        byte[] value = new byte[(int) form.asn1Length];
        System.arraycopy(encoding, offset, value, 0, value.length);

        return value;
    }

    /**
     * <p>
     * generator an asn1-tag head.
     */
    public static byte[] head(final int tag, final int length)
        throws IllegalArgumentException
    {
        byte[] encoding = null;
        if (length < 0)
        {
            throw new IllegalArgumentException("length=" + length);
        }

        // Short form: a length below 128 fits in the single length byte.
        if (length < 128)
        {
            encoding = new byte[] { (byte) tag, (byte) length };
        }
        else if (length < 0x100)
        {
            // Long form with one length byte; for example, a length of 200 gives tag, 0x81, 0xC8.
            encoding = new byte[] { (byte) tag, (byte) 0x81, (byte) length };
        }
        else if (length < 0x10000)
        {
            // Two length bytes, big-endian; for example, a length of 300 gives tag, 0x82, 0x01,
            // 0x2C.
            encoding = new byte[4];
            encoding[0] = (byte) tag;
            encoding[1] = (byte) 0x82;
            encoding[2] = (byte) (length >> 8);
            encoding[3] = (byte) length;
        }
        else if (length < 0x1000000)
        {
            encoding = new byte[5];
            encoding[0] = (byte) tag;
            encoding[1] = (byte) 0x83;
            encoding[2] = (byte) (length >> 16);
            encoding[3] = (byte) (length >> 8);
            encoding[4] = (byte) length;
        }
        else
        {
            // Any length of 0x1000000 or more uses four length bytes, the most that from() will
            // read back.
            encoding = new byte[6];
            encoding[0] = (byte) tag;
            encoding[1] = (byte) 0x84;
            encoding[2] = (byte) (length >> 24);
            encoding[3] = (byte) (length >> 16);
            encoding[4] = (byte) (length >> 8);
            encoding[5] = (byte) length;
        }
        return encoding;
    }
}
