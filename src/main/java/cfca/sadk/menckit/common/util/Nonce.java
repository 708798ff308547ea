/*
 * Builds per-message nonces. For message version 0 it joins the current time in seconds, a 4-byte
 * machine code fixed at construction, a fresh random int and a counter into 32 hex digits and
 * decodes them to 16 bytes. Other versions are handed to NonceV4.
 */
package cfca.sadk.menckit.common.util;

import cfca.sadk.org.bouncycastle.util.encoders.Hex;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

public final class Nonce {
	
	/**
     * 单例
     */
	public static final Nonce INSTANCE = new Nonce();
	
	/**
     * 自增长取值范围
     */
	private static long autoIncrement = 100000000;
	
	/**
     * 机器码:服务启动生成的4个字节的随机数 16进制表示
     */
	private final String randomCode;
	
	/**
     * 自增长
     */
	private AtomicLong autoIncrementCounter;
	
	/**
     * 随机数生成器
     */
	private SecureRandom random;
	
	
	/**
	 * The constructor is public, so each extra instance gets its own machine code and its own
	 * counter starting at zero.
	 */
	public Nonce() {
        super();
        byte[] randomCode = new byte[4];
        random = new SecureRandom();
        random.nextBytes(randomCode);
        this.randomCode = Strings.encodeHex(randomCode).toUpperCase();
        autoIncrementCounter = new AtomicLong(0);
    }
	
	
	/**
     * 生成随机数
     */
	private final String random() {

        // 自增长
        int count = (int) (autoIncrementCounter.getAndIncrement() % autoIncrement);

        // 当前秒数
        int time = (int) (System.currentTimeMillis() / 1000);

        // Four 8-character fields make 32 hex digits: a negative random int still prints as 8 hex
        // digits, and the counter prints in decimal digits, which are valid hex.
        return String.format("%08X%s%08X%08d",
                time,
                randomCode,
                random.nextInt(),
                count
        );
    }
	
	/**
     * 生成随机数
     */
	public final byte[] nonce(int msgVersion) {
    	// Version 0 gives 16 bytes decoded from the 32 hex digits; any other version comes from
    	// NonceV4.
    	return msgVersion == 0 ? Hex.decode(random()) : NonceV4.INSTANCE.nonce();
    }
}
