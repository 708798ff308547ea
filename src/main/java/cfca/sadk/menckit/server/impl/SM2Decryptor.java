/*
 * Keeps a server's SM2 decryption certificates in a map keyed by hex key id, and decrypts each
 * wrapped key with the certificate the message names. Adding or removing a certificate changes the
 * map and refreshes a cached summary string. decryptBySM2 looks up the certificate, runs its date
 * check and decrypts. One hardcode, built from the server PIN and random bytes, is the share key
 * for every certificate added here.
 */
package cfca.sadk.menckit.server.impl;

import cfca.sadk.menckit.common.Debugger;
import cfca.sadk.menckit.common.Errcode;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.MenckitException;
import cfca.sadk.menckit.common.util.Args;
import cfca.sadk.menckit.common.util.JVMArgs;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.menckit.server.ISM2Decryptor;
import cfca.sadk.system.SecureRandoms;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SM2Decryptor implements ISM2Decryptor {

    private final ConcurrentHashMap<String, SM2Cert> sm2HashMaps;
    private final String hardcode;
    private final int limited;
    private String summary = null;

    public SM2Decryptor(String serverPin) throws MenckitException {
        Args.notNull(serverPin, "serverPin");

        String limitedEncryptCerts = JVMArgs.INSTACE.getLimitedEncryptCerts();
        // The 48 random non-zero bytes make the share key differ for each instance, even when the
        // PIN is the same.
        hardcode = serverPin + Strings.encodeBase64(SecureRandoms.getInstance().genBytesWithoutZero(48));
        // The capacity comes from JVMArgs and is 128 when unset. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException from the constructor.
        limited = limitedEncryptCerts == null ? 128 : Integer.parseInt(limitedEncryptCerts);

        sm2HashMaps = new ConcurrentHashMap<>(limited);
        Loggings.systemLogger.info("SM2Decryption: limited={}", limited);
    }

    @Override
    public byte[] decryptBySM2(String sm2KeyId, byte[] sm2EncryptData) throws MenckitException {
        try {
            long strTime = System.currentTimeMillis();
            Args.notNull(sm2KeyId, "sm2KeyId");
            Args.notNull(sm2EncryptData, "sm2EncryptData");
            // sm2KeyId must be the hex subject key identifier, as built by SM2Cert and by
            // Agreements.
            SM2Cert cert = sm2HashMaps.get(sm2KeyId);
            if (cert == null) {
                throw new MenckitException(Errcode.keyIdentNotFound, "sm2HashMaps NOT FOUND: id=" + sm2KeyId);
            }
            // Only logs when the certificate is outside its validity dates. Decryption continues.
            cert.validate();

            byte[] decryptData = cert.decryptBySM2(hardcode, sm2EncryptData);
            long runTime = System.currentTimeMillis() - strTime;
            Loggings.systemLoggerx.info("decryptBySM2: sucessfully runTime={},  sm2KeyId={}",
                    runTime, sm2KeyId);
            return decryptData;
        } catch (MenckitException e) {
            Loggings.errorLogger.error("decryptBySM2: failed, sm2KeyId={}, sm2KeyId={}", sm2KeyId, Debugger.dump(sm2EncryptData), e);
            throw e;
        }
    }

    public String addDecryptCert(String sm2FileData, String sm2FilePass) throws MenckitException {
        long strTime = System.currentTimeMillis();
        Loggings.systemLogger.info("addDecryptCert running");

        Args.notNull(sm2FileData, "sm2FileData");
        Args.notNull(sm2FilePass, "sm2FilePass");

        // At the limit, even a certificate whose id already exists is refused. Below it, put
        // replaces an entry with the same id rather than adding one.
        if (sm2HashMaps.size() >= limited) {
            throw new MenckitException(Errcode.keyIdentCapacityLimited, "sm2HashMaps limited for " + limited);
        }

        SM2Cert cert = new SM2Cert(hardcode, sm2FileData, sm2FilePass);
        String id = cert.getSm2KeyId();
        sm2HashMaps.put(id, cert);
        long runTime = System.currentTimeMillis() - strTime;
        Loggings.systemLogger.info("addDecryptCert sucessfully: runTime={}, cert={}", runTime, cert);
        this.summary = this.summary();

        return id;
    }

    public String removeDecryptCert(String sm2KeyId) throws MenckitException {
        long strTime = System.currentTimeMillis();
        Loggings.systemLogger.info("removeDecryptCert running");

        Args.notNull(sm2KeyId, "sm2KeyId");

        // Removing an unknown id is not an error: the result is then null, otherwise the removed
        // certificate's id.
        SM2Cert removeResult = null;// 幂等
        if (sm2HashMaps.containsKey(sm2KeyId)) {
            removeResult = sm2HashMaps.remove(sm2KeyId);
        }
        String outputResult = removeResult == null ? null : removeResult.getSm2KeyId();
        long runTime = System.currentTimeMillis() - strTime;
        Loggings.systemLogger.info("removeDecryptCert sucessfully: runTime={}, removeResult={}", runTime, removeResult);

        this.summary = this.summary();

        return outputResult;
    }

    public List<String> listDecryptCerts() throws MenckitException {
        // Builds a new list of the ids seen during enumeration, in the map's unspecified order.
        List<String> values = new ArrayList<String>(sm2HashMaps.size());
        Enumeration<String> keys = sm2HashMaps.keys();
        while (keys.hasMoreElements()) {
            values.add(keys.nextElement());
        }
        if (Loggings.systemLogger.isInfoEnabled()) {
            Loggings.systemLogger.info("listDecryptCerts sucessfully: values={}", values);
        }
        return values;
    }

    @Override
    public String toString() {
        if (this.summary == null) {
            this.summary = this.summary();
        }
        return this.summary;
    }

    private String summary() {
        StringBuilder builder = new StringBuilder();
        builder.append("SM2Decryption[limited=").append(limited).append(",");
        builder.append("size=").append(sm2HashMaps.size()).append(",");
        builder.append("sm2HashMaps=");
        Enumeration<String> keys = sm2HashMaps.keys();
        // Shows at most 10 ids, each followed by a comma. With 12 certificates the string reads
        // size=12 and lists 10 ids.
        for (int i = 0; keys.hasMoreElements() && i < 10; i++) {// 只显示前N条
            builder.append(keys.nextElement()).append(",");
        }
        builder.append("]");
        return builder.toString();
    }

}
