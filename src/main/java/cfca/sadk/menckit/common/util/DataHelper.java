/*
 * Small byte-array and file helpers: zeroing a buffer in place, copying at most the first 4096
 * bytes of an array or file, and closing a Closeable while only logging a failure.
 */
package cfca.sadk.menckit.common.util;

import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DataHelper {
    private DataHelper() {
    }

    /**
     * Overwrites the caller's array itself; a null array is ignored.
     */
    public static void clear(byte[] data) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                data[i] = 0;
            }
        }
    }

    /**
     * Copies min(length, 0x1000) bytes from the start: a 10000-byte array gives 4096 bytes, a
     * 100-byte array gives 100.
     */
    public static byte[] readPart(byte[] data) throws MenckitException {
        if (data == null) {
            throw new MenckitException(Errcode.readFileFailed, "file==null");
        }

        long length = data.length;
        int dataLength = length > 0x1000? 0x1000 : (int)length;
        byte[] output = new byte[dataLength];
        System.arraycopy(data, 0, output, 0, output.length);
        return output;
    }

    public static byte[] readPart(File file) throws MenckitException {
        if (file == null) {
            throw new MenckitException(Errcode.readFileFailed, "file==null");
        }

        long length = file.length();
        // The cap uses the file's reported length, so a file of 5000 bytes yields a 4096-byte
        // buffer.
        int dataLength = length > 0x1000? 0x1000 : (int)length;
        byte[] data = new byte[dataLength];
        FileInputStream ins = null;

        try {
            ins = new FileInputStream(file);
            ins.read(data, 0, data.length);
        } catch (FileNotFoundException e) {
            throw new MenckitException(Errcode.readFileFailed, "fileInvalid="+file.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new MenckitException(Errcode.readFileFailed, "fileReadFailed="+file.getAbsolutePath(), e);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    // An exception thrown in this finally block replaces any exception already
                    // propagating from the try block.
                    throw new MenckitException(Errcode.readFileFailed, "fileCloseFailed="+file.getAbsolutePath(), e);
                }
            }
        }

        return data;
    }

    /**
     * Null is skipped, and any exception from close is logged with the given message and never
     * rethrown.
     */
    public static void close(Closeable closeable, String message) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Loggings.errorLogger.error(message, e);
            }
        }
    }
}
