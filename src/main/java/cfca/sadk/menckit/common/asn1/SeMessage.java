/*
 * Builds, parses and DER-encodes a message sequence that carries a nonce, its HMAC, an optional
 * source HMAC, a server-random flag, an optional key tag, optional platform info and the encrypted
 * data. A message is either built from an AuthResult through the public constructors or parsed
 * through getInstance, which runs decode. Either way it is turned back into DER by
 * toASN1Primitive, which encoded calls. Two layouts exist, chosen by the version field: version 0
 * writes every field as plain primitives, while version 1 writes the source HMAC and key tag as
 * implicit tags [1] and [2] and omits them when null. Platform info is the optional implicit tag
 * [0] right after the version in both layouts, and decode and toASN1Primitive must keep the same
 * element order.
 */
package cfca.sadk.menckit.common.asn1;

import cfca.sadk.menckit.common.AuthResult;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.org.bouncycastle.asn1.ASN1Boolean;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1OctetString;
import cfca.sadk.org.bouncycastle.asn1.ASN1Primitive;
import cfca.sadk.org.bouncycastle.asn1.ASN1Sequence;
import cfca.sadk.org.bouncycastle.asn1.ASN1TaggedObject;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.DERTaggedObject;

import java.io.IOException;
import java.util.Enumeration;

public class SeMessage extends ASN1Object
{
    /**
     * Passes an existing SeMessage through unchanged and parses anything else as an ASN1Sequence;
     * null is rejected instead of yielding null.
     */
    public static SeMessage getInstance(final Object o) throws IllegalArgumentException
    {
        final SeMessage data;
        if (o == null)
        {
            throw new IllegalArgumentException("SeMessage missing object for getInstance");
        }
        else
        {
            if (o instanceof SeMessage)
            {
                data = (SeMessage) o;
            }
            else
            {
                data = new SeMessage(ASN1Sequence.getInstance(o));
            }
        }
        return data;
    }

    /**
     * Built lazily by getEncryptDataResult and then cached for the life of the object.
     */
    private EncryptDataResult encryptDataResult = null;

    private byte[] nonce;

    private byte[] nonceHmac;

    private byte[] encryptData;

    /**
     * Only 0 and 1 are accepted by the public constructors and by toASN1Primitive.
     */
    private int version = 1;

    private PlatformInfo platformInfo = null;

    private byte[] sourceHmac;

    private boolean serverRandomJoinin;

    /**
     * Never filled from AuthResult, so it is only present after setKeyTag or after decoding a
     * version 1 message that carries the [2] element.
     */
    private byte[] keyTag;

    private SeMessage(final ASN1Sequence message) throws IllegalArgumentException
    {
        this.decode(message);
    }

    public SeMessage(final AuthResult authResult, final boolean serverRandomJoinin, final int msgVersion)
    {
        this(authResult, serverRandomJoinin, msgVersion, null);
    }

    /**
     * Copies the four byte arrays out of authResult by reference; a msgVersion other than 0 or 1
     * is rejected before any field is set.
     */
    public SeMessage(final AuthResult authResult, final boolean serverRandomJoinin, final int msgVersion,
        PlatformInfo pInfo)
    {
        if (authResult == null)
        {
            throw new IllegalArgumentException("SeMessage authResult==null");
        }
        else if (msgVersion != 0 && msgVersion != 1)
        {
            throw new IllegalArgumentException("SeMessage msgVersion==" + msgVersion);
        }
        this.version = msgVersion;
        this.nonce = authResult.getNonce();
        this.nonceHmac = authResult.getNonceAuth();
        this.encryptData = authResult.getEncryptData();
        this.sourceHmac = authResult.getSourceHmac();
        this.serverRandomJoinin = serverRandomJoinin;
        this.platformInfo = pInfo;
    }

    /**
     * Returns the octets inside an implicitly tagged element, or null when obj is not tagged; the
     * tag number itself is not checked.
     */
    private byte[] decodeOptionalData(Object obj)
    {
        ASN1OctetString data = null;
        boolean isTagged = obj instanceof ASN1TaggedObject;
        if (isTagged)
        {
            ASN1TaggedObject tagger = (ASN1TaggedObject) obj;
            if (tagger.isExplicit())
            {
                throw new IllegalArgumentException("object implicit - implicit expected.");
            }
            data = ASN1OctetString.getInstance(tagger.getObject());
        }
        return data == null ? null : data.getOctets();
    }

    /**
     * Same shape as decodeOptionalData but rebuilds a PlatformInfo from the tagged content.
     */
    private PlatformInfo decodePlatformInfo(Object obj)
    {
        PlatformInfo platformInfo = null;
        boolean isTagged = obj instanceof ASN1TaggedObject;
        if (isTagged)
        {
            ASN1TaggedObject tagger = (ASN1TaggedObject) obj;
            if (tagger.isExplicit())
            {
                throw new IllegalArgumentException("object implicit - implicit expected.");
            }
            platformInfo = PlatformInfo.getInstance(tagger.getObject());
        }
        return platformInfo;
    }

    private final void decode(final ASN1Sequence seq) throws IllegalArgumentException
    {
        if (seq == null)
        {
            throw new IllegalArgumentException("SeMessage: sequence argument missing");
        }
        else if (seq.size() < 5 || seq.size() > 16)
        {
            throw new IllegalArgumentException("SeMessage: sequence wrong size for object [5,16]");
        }
        Enumeration e = seq.getObjects();
        // The version is read first but only stored after nonce and nonce HMAC, which both layouts
        // share.
        ASN1Integer messageVersion = ASN1Integer.getInstance(next(e));

        Object obj = next(e);
        // A tagged second element is taken to be platform info; tagged elements are recognised by
        // position, not by tag number.
        if (isTagged(obj))
        {
            this.platformInfo = decodePlatformInfo(obj);
            obj = next(e);
        }

        this.nonce = DEROctetString.getInstance(obj).getOctets();
        this.nonceHmac = DEROctetString.getInstance(next(e)).getOctets();
        this.version = messageVersion.getValue().intValue();

        if (this.version == 0)
        {
            // In version 0 the source HMAC is always present, and toASN1Primitive writes an empty
            // octet string when it was null, so a null value decodes back as an empty array.
            this.sourceHmac = DEROctetString.getInstance(next(e)).getOctets();
            this.serverRandomJoinin = ASN1Boolean.getInstance(next(e)).isTrue();
            this.encryptData = DEROctetString.getInstance(next(e)).getOctets();
            if (this.encryptData == null)
            {
                throw new IllegalArgumentException("SeMessage: encryptData==null");
            }
        }
        else if (this.version == 1)
        {
            // In version 1 each optional element is detected by peeking at the next item: if it is
            // tagged it is consumed and another item is read. For example, a sequence of INTEGER
            // 1, nonce, HMAC, BOOLEAN, data leaves sourceHmac and keyTag null.
            obj = next(e);
            if (isTagged(obj))
            {
                this.sourceHmac = decodeOptionalData(obj);
                obj = next(e);
            }
            this.serverRandomJoinin = ASN1Boolean.getInstance(obj).isTrue();
            obj = next(e);
            if (isTagged(obj))
            {
                this.keyTag = decodeOptionalData(obj);
                obj = next(e);
            }
            this.encryptData = DEROctetString.getInstance(obj).getOctets();
        }
    }

    /**
     * Turns a premature end of the sequence into an IllegalArgumentException, so a message with
     * too few elements for its version fails here.
     */
    private Object next(final Enumeration<?> e)
    {
        if (!e.hasMoreElements())
        {
            throw new IllegalArgumentException("SeMessage: no more element");
        }
        return e.nextElement();
    }

    /**
     * Renders a byte array for toString: null becomes NONE, and arrays up to 256 bytes are fully
     * Base64-encoded. A 300-byte array shows the Base64 of its first 256 bytes followed by
     * ...L=300.
     */
    private String dump(final byte[] value)
    {
        String valueResult = null;
        if (value == null)
        {
            valueResult = "NONE";
        }
        else if (value.length <= 256)
        {
            valueResult = Strings.encodeBase64(value);
        }
        else
        {
            valueResult = Strings.encodeBase64(value, 0, 256) + "...L=" + value.length;
        }
        return valueResult;
    }

    public AuthResult getAuthResult()
    {
        // The key tag, platform info and server-random flag are not part of the returned
        // AuthResult.
        return new AuthResult(this.nonce, this.nonceHmac, this.sourceHmac, this.encryptData);
    }

    public byte[] getEncryptData()
    {
        return this.encryptData;
    }

    public EncryptDataResult getEncryptDataResult()
        throws MenckitException
    {
        // Once built, the cached result is returned as is, so a later setKeyTag does not change
        // it.
        if (this.encryptDataResult == null)
        {
            this.encryptDataResult = new EncryptDataResult(this.encryptData, this.keyTag, this.version);
        }
        return this.encryptDataResult;
    }

    public byte[] getKeyTag()
    {
        return this.keyTag;
    }

    public int getVersion()
    {
        return this.version;
    }

    public PlatformInfo getPlatformInfo()
    {
        return this.platformInfo;
    }

    public byte[] getSourceHmac()
    {
        return this.sourceHmac;
    }

    private boolean isTagged(Object obj)
    {
        return (obj instanceof ASN1TaggedObject);
    }

    public boolean serverRandomJoinin()
    {
        return this.serverRandomJoinin;
    }

    public void setKeyTag(final byte[] keyTag)
    {
        // The tag is handed through Args.assertLength with the length 96 before it is stored.
        this.keyTag = Args.assertLength(96, keyTag, "SeMessage: keyTag");
    }

    public ASN1Primitive toASN1Primitive()
    {
        // A version decoded from the wire as something other than 0 or 1 is caught here, before
        // any output is built.
        if (this.version != 0 && this.version != 1)
        {
            throw new IllegalArgumentException("SeMessage: invalid messageVersion==" + this.version);
        }
        final ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(this.version));

        if (this.platformInfo != null)
        {
            // Implicit tag [0], matching what decodePlatformInfo expects.
            v.add(new DERTaggedObject(false, 0, this.platformInfo));
        }

        v.add(new DEROctetString(this.nonce));
        v.add(new DEROctetString(this.nonceHmac));
        if (this.version == 0)
        {
            // Version 0 has no optional elements, so a missing source HMAC is written as an empty
            // octet string to keep the element count fixed.
            v.add(new DEROctetString(this.sourceHmac == null ? new byte[0] : this.sourceHmac));
            v.add(ASN1Boolean.getInstance(this.serverRandomJoinin));
            v.add(new DEROctetString(this.encryptData));
        }
        else if (this.version == 1)
        {
            // In version 1 a null source HMAC or key tag is left out, and decode then sees the
            // BOOLEAN or the encrypted data in its place.
            if (this.sourceHmac != null)
            {
                v.add(new DERTaggedObject(false, 1, new DEROctetString(this.sourceHmac)));
            }
            v.add(ASN1Boolean.getInstance(this.serverRandomJoinin));
            if (this.keyTag != null)
            {
                v.add(new DERTaggedObject(false, 2, new DEROctetString(this.keyTag)));
            }
            v.add(new DEROctetString(this.encryptData));
        }
        return new DERSequence(v);
    }

    public byte[] encoded()
        throws MenckitException
    {
        try
        {
            // Wraps the library's IOException in a MenckitException carrying
            // Errcode.msgEncodeFailed.
            return getEncoded("DER");
        }
        catch (IOException e)
        {
            throw new MenckitException(Errcode.msgEncodeFailed, "asn1EncodingFailed", e);
        }
    }

    @Override
    public String toString()
    {
        // The key tag is not included in this text.
        StringBuffer s = new StringBuffer();
        s.append("SeMessage[version=");
        s.append(this.version);
        s.append(", platformInfo=");
        s.append(this.platformInfo);
        s.append(", nonce=");
        s.append(dump(this.nonce));
        s.append(", nonceHmac=");
        s.append(dump(this.nonceHmac));
        s.append(", sourceHmac=");
        s.append(dump(this.sourceHmac));
        s.append(", serverRandomJoinin=");
        s.append(this.serverRandomJoinin);
        s.append(", encryptData=");
        s.append(dump(this.encryptData));
        s.append("]");
        return s.toString();
    }
}
