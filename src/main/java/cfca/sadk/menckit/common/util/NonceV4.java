/*
 * Builds 32-byte nonces from one shared instance: the first 14 bytes are the local time as ASCII
 * digits yyyyMMddHHmmss, and the last 18 bytes come from an instance-held SecureRandom.
 */
package cfca.sadk.menckit.common.util;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class NonceV4 {
    public static final NonceV4 INSTANCE = new NonceV4();

    private SecureRandom random = new SecureRandom();

    public final byte[] nonce() {
        byte[] data = new byte[32];
        byte[] rand = new byte[18];
        random.nextBytes(rand);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
        // The pattern ends in a zone offset such as +0000, and substring(0, 14) cuts it off, so
        // the result is always 14 ASCII digit bytes.
        byte[] date = dateFormat.format(new Date()).substring(0, 14).getBytes(Charset.forName("ASCII"));//yyyyMMddHHmmss
        System.arraycopy(date, 0, data, 0, date.length);
        // Offset 14 equals the date length, and 14 + 18 fills the 32-byte buffer exactly.
        System.arraycopy(rand, 0, data, 14, rand.length);
        return data;
    }

}
