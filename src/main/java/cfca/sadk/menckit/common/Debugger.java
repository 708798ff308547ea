/*
 * Logging helpers. The length methods report sizes and return -1 for null. The dump methods render
 * byte arrays as Base64 and strings as they are, cutting anything longer than dumpLength down to
 * its first 80 bytes or characters.
 */
package cfca.sadk.menckit.common;

import cfca.sadk.menckit.common.util.Strings;

import java.io.IOException;
import java.io.InputStream;

/**
 * 调试辅助工具：将长度太长的字符串、字节数组进行截取输出
 * 
 *
 */
public class Debugger {
    /**
     * 默认8K 字节
     */
    public static int dumpLength = 8 * 1024;

    public static int length(final byte[] data) {
        return data == null ? -1 : data.length;
    }

    public static int length(final Object[] data) {
        return data == null ? -1 : data.length;
    }

    public static int length(final InputStream data) {
        try {
            // available() counts only the bytes readable without blocking, which is not always the
            // stream's full length.
            return data == null ? -1 : data.available();
        } catch (IOException e) {
            // -2 marks a stream whose size could not be read, as opposed to -1 for null.
            return -2;
        }
    }

    public static String dump(final byte[] data) {
        String message = null;

        try {
            if (data == null || data.length == 0) {
                message = "none";
            } else if (data.length > dumpLength) {
                // Only the first 80 bytes are encoded, so a 20000-byte array yields about 108
                // Base64 characters plus the marker.
                message = Strings.encodeBase64(data, 0, 80) + "...[more than 8K]";
            } else {
                message = Strings.encodeBase64(data);
            }
        } catch (Exception e) {
            // An encoding error becomes a placeholder text, so logging never throws.
            message = "dump[base64]Failed";
        }
        return message;
    }

    public static String dump(final String data) {
        String message = null;

        if (data == null || data.length() == 0) {
            message = "none";
        } else if (data.length() > dumpLength) {
            // Keeps the first 80 characters of an over-long string.
            message = data.substring(0, 80) + "...[more than 10K]";
        } else {
            message = data;
        }

        return message;
    }

}
