/*
 * Runs one complete client-to-server round trip inside the process so that the key-exchange and
 * message encryption paths are exercised once, and logs how long the run took. The constructor
 * decodes fixed embedded inputs (a message, two 16-byte random factors, a recipient certificate
 * and a key file) and builds a MenckitClient, an SM2Decryptor callback and a ServerHelper.
 * performInit then chains key exchange, client encryption, server decryption, server re-encryption
 * and client decryption, with each step consuming the output of the one before it. preloadInit
 * wraps construction and the run so that a failure is logged rather than thrown.
 */
package cfca.sadk.menckit.server;

import cfca.sadk.menckit.client.MenckitClient;
import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.common.Loggings;
import cfca.sadk.menckit.common.util.Strings;
import cfca.sadk.menckit.server.api.ServerHelper;
import cfca.sadk.menckit.server.impl.SM2Decryptor;
import cfca.sadk.system.SecureRandoms;

/**
 * Menckit内部初始化类。
 * <strong>库使用时需要进行预热处理</strong>
 *
 */
public class Initializer {

    /**
     * Base64 text of the message sent through the round trip. sourceData holds its decoded bytes.
     */
    final String sourceDataExp;
    final byte[] sourceData;
    /**
     * 客户端发送数据生成密钥因子
     */
    final byte[] clientRandomBytes;
    /**
     * 服务端发送数据生成密钥使用的随机因子
     */
    final byte[] serverRandomBytes;
    /**
     * Base64 certificate from which sm2RecipientCert is built and handed to the client.
     */
    final String sm2CertData;
    /**
     * Key file data registered with the callback, together with the password field below, so the
     * server side can decrypt what the client sends.
     */
    final String sm2FileData;
    final String sm2FilePass;

    /**
     * Decryption callback passed to each server call that has to decrypt.
     */
    final SM2Decryptor callback;
    final SM2Cert sm2RecipientCert;

    /**
     * Base64 forms of the two random factors, because the client and server methods take them as
     * strings. Each is assigned once, in the constructor.
     */
    String clientRandom;
    String serverRandom;

    final MenckitClient client;
    final ServerHelper server;

    Initializer() throws Exception {

        /// 加密用原始文件
        sourceDataExp = "nfaf3iL10nj2H9NbafhHc2eZdxyy7BXai6OXaxg0WWWpGYCA5HrfT5CsmaOG/5CJ7avebYSKumW8ud2huNjcWTm1PKMpH7TX3wXKmQVdJFnZ8tm7D1/gwGQ+cBSqssgLMgrk+fyBRSnMJnpjPZV5qAy4DXavIlLpG5X0bOIHTGeu+pbFEFZdRKip9Dv3bTMP4IbUv/lRu5uJ8LyCMI8O9w+IG636nn+xrxiJmilQdIPHU9IHkMcaU7vuUlY6PGzQxVjY3zmYbznMtdTserP/ujgJkmaNe3b/FkunJfMjGYw2lybhq6Q5TM/WCMtnDJKdxzmOkhyeAggyWfIsK0FdGmulxG1Jr7bAPltnQKQpCGvLQvKo4K2GP+nx+z0Iow2iBppiEr+NCOjCI9StgkVweBzlUxo4si+kC1Iq0Hoc6bCXJObDowSjDBo6AvCWLVIC+BcYOzLxLivMDV0xBTppjY2T843NnqIjr6YTmtPeRd4Pg9jVMXuT3jwgMhSsPdOo32ZM69HiLy/sQarBQs05IqRTLFdc1R1d2q/YjzYP30IYtz16NVIsxXZaWgyQL8i4jECzEBTFfz6yg9fNt1Rr2okaiQ+EdqkuVWt/ef49WVpHtWSbqY9KZ1Zzdiji+FbK9TuGHHv5L+R9u1Vqxx+R/ejs/QqRiqumqWqGBEM3w3mPwFrQAfd6CRIYGxkXJvKKI3kpMOLTZVcXBUo9i39+/PA2BlWh79jO8Jo1AqXtPnz2IAUrwuHjeZs0Kj7kXJQvMvMxKGVOX9CKXnH/SUAknAfVT/oB0P8x+PLpr/OQYnUipqO837qPCuRQU84UUAuclDumsSyTQjp6V24314jFhwQIqiUeLJpsGKUT855/XsgmhYRIDGxDaJr3ro7H0U7bsnFoW71XV4M1xE44oThVMiPRNnvy+6wFXfzspYM56P9cFiM6DHtau6S3Iy0mGfezYMwZ9TFAhoRPPYJwKRsSXAVY4VQvwxTBlZf0HtbJqUmWYtjDnHNLSyQGYHEKiqKUutzKcCqz4h8l3xyXmjKT3owMnLtZiTPE949UIXaF64TdKXeDRL84KaW1xMZURv5r/9LaarT4DF6MIBiAHpLmQ+RJweq/qLgj6G4zLYt42TZxEuu2MkACW4JdznmUvDtwYyfOmdhXaAdIFoONSVq4u/amXvEOJtR8hiUJD/FSyxXUwUu1Y7ThDnI36z+k5HvQKst3tBck0rTz1NprmXa1hfhB/Cjsde96jNuLzlvsYbnoofLxLK5BXHYESTrqhGemcB6z5gJOvHzIGMvYuxNtY2I7mCE2DOq3I5og2EPQRstdgAUjPYpNUhY03ijAdgc6JeNnKGWLToXVOu1s96YWmjjfLnBP/dmjTrQMH9pr7IzmgHjzx4HJiNL64eqaQmqYEZ4baeZlqbuJh46OEdInBYWqOeTSEO41BgHddpn4pnmWfDgJHif/KzJAs0etCajt9bJP72V8V0RqJWhTJaSKp+qVSzq7KjWc80+OQlBDhnCxxAzaxIKdluDJDV5vge5bkFjg2w/8nFTsQrdbCTIwDR59gQt5clzA1Yp9ZBGzE6tqZq9f4TRZYjpu5O0XtTFOQMUUa33cxHCgbvw8hwGXgNCpPrFFjv3DAY9KpmeCFw7WmHnq+R8wUvQlAVkZNOwdTZniT4kro4MDHNLCG8Ws7qAkQiLfw5MNs6j6rSJOHj/xQjM6uPbj4jA2ma0YZf676r5zhepxHpWOEmblnYvE97ol2GF1J1QfMkEm6lVk1pYab7tWieJPWJ9ZzwPJXIHI8jxXiGRbim/JRksNZWpHoQlqPw9H4tH56Y96oDBfOsbkI7WjYpYkv4cRyc5SnKbmk8eXL4LJUIR2P6Bxf27Gl+yRDjMgRun/GfmTBz/9zdxiGmIxTr1p1wS4GAZ4vBbSNuOvXntR0MaABJNU6kf0xj6GpV2yPNQwcCp/jM+cIsEaEAaBHzXWvoW89s3w/u1mzjydNZ0/i0tDkxBV585jf+Vd9he+SJEaC53hIHT95aCs6j8+8rgrCNiZmnK842GXksTUqZplqEKDrJ+FDJMVxsnFFt18+7feI9hbW+OdmQxYWwJoZ+Z9wkfV7axGYIauTnWcmh5e9e32WEJvLKse3Zj7E8OMeseg4j+ExrBPSzB/ELKGQQyvUARpHc5cL5BgyAZMvur6ft2MzknaJ5PknCkT0igWwQhifkbfFhutSY3JS3qhQDTzKihmgDxB3dLelh2toJ1k6Ufd/uT1zPvEctsea2sXnZowu5ffAQSJelgpu+uR1PCc8vud7HpO2pHa1hSkNWcRKJsMoMQQ61aS4akG4HxYofY43XSH1Yy8rguYu3MVtPQH6qNHClowEDlBxCUH78cgzZs9j4jLcfFnfiY9m4zItPpkaJ47nOqB6WWvpzC4OzQHsgShmBfzpRh0sXOZfNjoKHFREbq0EIG1i0INMsfcayDvZnfzPtyL3rK1L117c/JsCvh3iFt6xZTJzwmBiO3gJKmSYseL0cr/g1FotDDXambVJVXPtdNPpp/e0/+7KGivlEgriqqYtNk0JRDdqM45YgFgXqO78Yfp5WJH4QRd0/EvrzTMW8xHh9Wuq1HzMi4+uVo52xnsfZjCOiSTXQW3dbeouaZCiId1zSosq3P1GCHmSZW07oGGJ3LHq0nYmlSYwLhNWVgR3DYoKA3cGysw9tRN4EYIj23Cj6qmB5FZhE+p667zB974ggoGJWmco69YQyU2ZV1NFooXbPOu+NdIz2JL4GZt1s6F13PbTLdGrZu2/XCCoMUI17TveEDfcmHT/ANuAsltw2gntXEzfBmW8fHEE9VoY1xxyFTHyWe40Gk9hsRuoBu2zuR5Ip+p/XeX5Sgl6hkdEwVjaZn6t+Lb5FdcIpJi7/3rGZ7tNfX6MAeLH5VNyinIcKrbM1ixdlhxAaax35Dn2sJqnkumdcERbXRB+7O941UbmyHYWqLj+X5w/B6mCJ0IS0YsQ8tmVCihtwyzBxLzbP+hnBhrZED3mS3NuG2Kr76acntm7k1rOkcj9u1oPLl51bkY+lLqJC1boFdwHeiEZXZ1mVZntpD653eaJFpwwL/4z6J7ER/dgHYc/cH8jQpovr9C+bbQHMMDSCoKb3yki2PugMk/rR+UHFIGjF99Ve1ewHtOTqGfCtzPgvkKwv0BzW/7swTjQmFcEa+huXKCbt+rfgEYDRyhnE7m78V1MIujaTqtBeFTXh0JjegKZa2TbQvBUx17FNzMW1jGGuGcx7U+CTOutWo8QWP8GE8PxWXRcudT6z9duW7ZxKNQtDdeIEZVILh+5Kqa9b8taLTQpqWeYK1NeYG6JktRBccbIKJ5b0zXZhpBT1wjydSG6EZb3ZQ6PMNBVmENRcFdbwmf8dX8zobnXLanc07tQZc/XFw7FMf6uclsU65ajsn46trjhRuFs0Ay16dmeZ9LysxnWEN+HeuNYZlXMLoGawW1YB6TI8ETRF9PzV7ZqkHb1sW+wfUT5iPcbV4zyFeswJ75DIpw4dbg9QxXmJaK/2QGXXuVX0n6QHdqlTd6V+tqtNK2uqcQKmVz+OS18Ln8JJUYk6A2bcmEvqQRR5AJ9Cax/1C88H+0Vf8UT8qYZUPCe/rhiIqINQgrbEef1kIH7z8UP4zDLn0/LNxuyIFjmFpAKIcDfS/LsfubtY/fjrxTpLpGjOcqGN6tY2rwYBnojfppro81mfs5ppNhRGQqERvTAW4ZD8HHIObFEyVdMz5xuM9BHO5UItcUEKz64oxyeUAV598Uq3Hk/mjtrrU4IOcxVtCegyWZsUCF/BsDD7/oPzyOxHV6kRrzIyGFQ923wY2F5y+g+L6t5mULXJX57qDvojTf0+wJNMy7wo+DylpTTxWxGx1EaNcEAdnmQFpxR2UpJcda/qOlQjZTKVSjPwd2AwjhQCGCkHWGLXudaDvzCjY4/Rl8GO0MfHYHeYy+XxQZ1jlkQnwhiSl5d9Vie8iaxuo+usjYyqZv3pMj4B3vCTlEoDYUYd715aa32S7Af65l62ozPRJ398WA7iS/xUDuo4OFYpKhDoiVoh8oOEj6xg8q8rO3JsYWHOhS0PGuZQE6dLeVxZybGVmAaD7d+dCmfWVvw1ahYHkt5ymjzWsKWrqRGMjoee3HaDL1wFXawGCJkubbet5Vf4qVYOfoyTYazTY2LaClZ4THHCLU3MR8UQlIwfjJqmATyY6z+YKMEbED1fETMHEKaU5zKo7EpuQkbqu4CoaPJmyi+Qf3MGmCh2VBFMQW+/AoescHdZBoRZ7DV9o13uSYenqqFSRKI5GBOVqPlQ/6m7EPrmBFAiSBS0Q3tWz4qiaprr5sbXk+ksDuTvFh/ub/edi19+8co6gDohobVwuu6NyoeVsbLdWP+DAMmCiYeal6gn5QnMLM0JynDSoulnjzJWDMr9YviAj+DbKpLX5ZeojgtHObikgPA5yOS1LIBQphVfbYoYv8XQZQsk5nI6IZSMLq+nwtv32dLaeNqive3640lgg2ynPYfCIZQURKrcl2vA7rJEPWGcbSuvtTtJYbJj7VekeXbZguBIhZ39XIN1i9KV0glNHGjuB/bDshZ7v99n1lIH5mATNZv5HzSnqhs/qLoqdjVe2jn2EFtmV8fw6gUlimCAW9dIDFI1AsI792XxS+CKx+yDEyNZXwMFaksXRk+WV32vptbFdYpnKHne9Jesf5VBgGuufJAQ6QTElTxt/csJuN9H+HFLqfC5TwWgx+YvxllpcMA4ymcIt0I5A+WHQueO8S70eIP2d3LPD71bFfQhlPkGiwYtP981aGi/O69dCls/RPh0AQG9rOJz469Sog/+SielWuYzIdodkddpg9rgHCn1owyW8jMau1PdyzThBmuGNoS/3+PnNngVg8eu0eI+ymIn0Z7+ahdpW3KSukFDLC8R0h5qhbr64PcWHd4H1yof6G4cKKSISmHx4mklfHQCyW1Q+pw9uLBaY/QoRC9+DRQ7kJJAVgmBSuV2S36BioHrohOFpruYb+93ADMJ8wkNiirpS5mN/UBbnkYYdS/OWfM91PTVZwP/6xOa0WwCX6A8iBpHsu9KKC33ioLrnD+NIYJRSWw3ygloJvqNdOnm8YFXZNJA4SOlxBfGFvoort0cQpOwv4Y/aiebdKHVLeRVUorgU49OoEnUIEwuVJoJJOYg+e6Nid/ig7JXsY/Rvi3F4vs3q38GpBmrguvWY3jKkYI/qMgu7/SdxdO5kkLFDOk2W7sAJQncPYEIMlTziYa9a807d/plQNTs0uz3eWEnUxN1YHPaeQa+5UagSAsqLrVtNJLc0unSNluUtCfUx48QHFVMeSyzUf4A7Hbdb2zMGgfMMpoxNZ8HN9rr2Y0KkIwuZNzbUL/ohtmSaJQDekE3i/0UD1tdW8TZ0g3P9BRd72P1nEZMUh2UcnCUWb/yzNMc+iQ8b6KtkCUyFA/pUeUTj7g+RDXw==";

        // Decoded once at construction, so performInit works on raw bytes and every run encrypts
        // the same message.
        sourceData = Strings.decodeBase64(sourceDataExp);

        // 随机因子：762e45535025b8926d43e2e1d113b4a0
        clientRandomBytes = Strings.decodeHex("762e45535025b8926d43e2e1d113b4a0");
        // 随机因子：e925e5cc1658c4d5183d19adf47a6c70
        serverRandomBytes = Strings.decodeHex("e925e5cc1658c4d5183d19adf47a6c70");


        // Each 16-byte factor becomes a 24-character Base64 string: 16 bytes round up to 6 groups
        // of 3 bytes, and each group yields 4 characters.
        clientRandom = Strings.encodeBase64(clientRandomBytes);
        serverRandom = Strings.encodeBase64(serverRandomBytes);

        /// SM2注册私钥解密用证书

        sm2CertData = "MIICvDCCAmGgAwIBAgIFIEV5AoEwDAYIKoEcz1UBg3UFADBdMQswCQYDVQQGEwJDTjEwMC4GA1UECgwn" +
                "Q2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRwwGgYDVQQDDBNDRkNBIFRFU1Qg" +
                "U00yIE9DQTExMB4XDTIxMDgwMjA4NDM0OVoXDTIyMDgwMjA4NDM0OVowYDELMAkGA1UEBhMCQ04xDjAM" +
                "BgNVBAoMBU9DQTExMQ8wDQYDVQQLDAZUUEMtUzMxFTATBgNVBAsMDEluZGl2aWR1YWwtMjEZMBcGA1UE" +
                "AwwQYmVjbG91MDAwMDAwMDIwNTBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABNoEqi0HZSjmGsdwWWD9" +
                "LFsX2xywHQRduy2W701aHGceXLLTwRE4xXTI/G4YcYjo3lXQU7UdFPSyreQilMA/aqCjggEHMIIBAzAf" +
                "BgNVHSMEGDAWgBS+pn5NPXyPoFXmwS8JLiwgQ7NCfzAMBgNVHRMBAf8EAjAAMEgGA1UdIARBMD8wPQYI" +
                "YIEchu8qAQIwMTAvBggrBgEFBQcCARYjaHR0cDovL3d3dy5jZmNhLmNvbS5jbi91cy91cy0xNS5odG0w" +
                "OgYDVR0fBDMwMTAvoC2gK4YpaHR0cDovLzIxMC43NC40Mi4zL09DQTExL1NNMi9jcmwxMjMwMC5jcmww" +
                "DgYDVR0PAQH/BAQDAgM4MB0GA1UdDgQWBBTiAdGyz6B0jsABAzMGaEbdwU42+zAdBgNVHSUEFjAUBggr" +
                "BgEFBQcDAgYIKwYBBQUHAwQwDAYIKoEcz1UBg3UFAANHADBEAiBRD1TACNUK8pHq1587MFquMY8Jwr2C" +
                "T4vJ1lRM5S3o3AIgP5wGpEFoMAT95RuJlzw/QgErXT5yQHs9s1rg7gmb0CQ=";

        // The client is built from this parsed certificate, so the certificate must exist before
        // the MenckitClient on the next line.
        sm2RecipientCert = new SM2Cert(Strings.decodeBase64(sm2CertData));
        client = new MenckitClient("cfca1234", sm2RecipientCert);

        /// SM2业务文件加密部分
        sm2FileData = "MIIDIAIBATBHBgoqgRzPVQYBBAIBBgcqgRzPVQFoBDBNe4z4rmAMmXcLYA4h59nf2h8h0Z8B91BKu0BL" +
                "VvY9HqxUtyoqP1f3ri1Fo5Le33QwggLQBgoqgRzPVQYBBAIBBIICwDCCArwwggJhoAMCAQICBSBFeQKB" +
                "MAwGCCqBHM9VAYN1BQAwXTELMAkGA1UEBhMCQ04xMDAuBgNVBAoMJ0NoaW5hIEZpbmFuY2lhbCBDZXJ0" +
                "aWZpY2F0aW9uIEF1dGhvcml0eTEcMBoGA1UEAwwTQ0ZDQSBURVNUIFNNMiBPQ0ExMTAeFw0yMTA4MDIw" +
                "ODQzNDlaFw0yMjA4MDIwODQzNDlaMGAxCzAJBgNVBAYTAkNOMQ4wDAYDVQQKDAVPQ0ExMTEPMA0GA1UE" +
                "CwwGVFBDLVMzMRUwEwYDVQQLDAxJbmRpdmlkdWFsLTIxGTAXBgNVBAMMEGJlY2xvdTAwMDAwMDAyMDUw" +
                "WTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATaBKotB2Uo5hrHcFlg/SxbF9scsB0EXbstlu9NWhxnHlyy" +
                "08EROMV0yPxuGHGI6N5V0FO1HRT0sq3kIpTAP2qgo4IBBzCCAQMwHwYDVR0jBBgwFoAUvqZ+TT18j6BV" +
                "5sEvCS4sIEOzQn8wDAYDVR0TAQH/BAIwADBIBgNVHSAEQTA/MD0GCGCBHIbvKgECMDEwLwYIKwYBBQUH" +
                "AgEWI2h0dHA6Ly93d3cuY2ZjYS5jb20uY24vdXMvdXMtMTUuaHRtMDoGA1UdHwQzMDEwL6AtoCuGKWh0" +
                "dHA6Ly8yMTAuNzQuNDIuMy9PQ0ExMS9TTTIvY3JsMTIzMDAuY3JsMA4GA1UdDwEB/wQEAwIDODAdBgNV" +
                "HQ4EFgQU4gHRss+gdI7AAQMzBmhG3cFONvswHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMAwG" +
                "CCqBHM9VAYN1BQADRwAwRAIgUQ9UwAjVCvKR6tefOzBarjGPCcK9gk+LydZUTOUt6NwCID+cBqRBaDAE" +
                "/eUbiZc8P0IBK10+ckB7PbNa4O4Jm9Ak";
        sm2FilePass = "Cfca+1234@Tex";

        callback = new SM2Decryptor("1234cfca");
        // The key file has to be registered here, before performInit, because the server's
        // exchangeKey and decryptMessage receive this decryptor.
        callback.addDecryptCert(sm2FileData, sm2FilePass);

        server = new ServerHelper();
    }


    /// 服务初始方法
    public static void preloadInit() {
        try {
            // A new Initializer is built on every call, so no state carries over between preloads.
            Initializer initializer = new Initializer();
            initializer.performInit();
        } catch (Exception e) {
            // Every exception, including any from the constructor, is caught and logged here.
            // preloadInit therefore returns normally even when the round trip fails.
            Loggings.errorLogger.info("preloadInitFailed", e);
        }

    }

    /// 服务运行并且处理核心函数
    private void performInit() throws Exception {

        // The timer starts after construction, so the logged time covers only the round trip.
        long strtime = System.nanoTime();

        // These one-element arrays are passed into the server calls as holders, and their contents
        // are read after those calls return.
        String exchangeKeyHandle[] = new String[1];
        String encryptionKeyHandle[] = new String[1];

        /// 生成了随机因子
        SecureRandoms.getInstance().genBytes(16);

        // 客户端生成交换密钥用随机因子,并且将该数据使用服务方证书加密后传送给服务方
        byte[] serverRandomRequest = client.encryptClientRandom(clientRandom);

        // The server receives its own random factor, the encrypted client request and the
        // callback. exchangeKeyHandle is passed on to decryptMessage afterwards, so this call must
        // come first.
        byte[] serverRandomResponse = server.exchangeKey(callback, serverRandom, serverRandomRequest, exchangeKeyHandle);

        // 客户端处理服务方的密钥交换响应
        String serverRandomForUserString = client.exchangeKey(clientRandom, serverRandomResponse);

        // client 返回的数据
        byte[] encryptData = null;

        // server 返回数据
        byte[] decryptData = null;

        // 用户对数据加密
        encryptData = client.encryptMessage(clientRandom, serverRandom, sourceData);

        // 服务方解密数据
        decryptData = server.decryptMessage(callback, encryptData, exchangeKeyHandle, encryptionKeyHandle);

        // 服务方加密一次数据
        encryptData = server.encryptMessage(decryptData, encryptionKeyHandle[0]);

        // 用户对数据解密
        decryptData = client.decryptMessage(clientRandom, serverRandomForUserString, encryptData);

        // Integer division truncates nanoseconds to whole milliseconds. For example, 2,750,000 ns
        // gives 2 ms.
        long runtime = (System.nanoTime() - strtime)/1000000;
        // The same value is written to both the runtime logger and the system logger.
        Loggings.runtimeLogger.info("preloadInitTime: {}ms", runtime);
        Loggings.systemLogger.info("preloadInitTime: {}ms", runtime);
    }

    public static void main(String[] args) {
        // Running the class directly performs the same warm-up that a call to preloadInit
        // triggers.
        Initializer.preloadInit();
    }

}
