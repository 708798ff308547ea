/*
 * Console driver for ClientConnection that reads answers from stdin and writes prompts and results
 * to stderr. It starts with a built-in certificate, lets the user replace it, then asks for a
 * mode. In session mode (1) it sends an encrypted client random and feeds the server's reply to
 * exchangeKey. It then loops without end: it encrypts a timestamped message, prints it as Base64,
 * reads the server's Base64 reply and decrypts it. End of input at any prompt ends main, and most
 * failed steps print a stack trace and retry.
 */
package cfca.sadk.menckit.dummy;

import cfca.sadk.menckit.client.ClientConnection;
import cfca.sadk.menckit.client.SM2Cert;
import cfca.sadk.menckit.common.Constants;
import cfca.sadk.menckit.common.util.RandomHelper;
import cfca.sadk.menckit.common.util.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommandsClient {

    public static void main(String[] args) throws Exception {
        // Each readLine below returns null at end of input, and every prompt then returns from
        // main.
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF8"));
        SM2Cert sm2Cert = null;

        {//默认SM2Cert
            String mycert = "MIICvDCCAmGgAwIBAgIFIEV5AoEwDAYIKoEcz1UBg3UFADBdMQswCQYDVQQGEwJDTjEwMC4GA1UECgwnQ2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRwwGgYDVQQDDBNDRkNBIFRFU1QgU00yIE9DQTExMB4XDTIxMDgwMjA4NDM0OVoXDTIyMDgwMjA4NDM0OVowYDELMAkGA1UEBhMCQ04xDjAMBgNVBAoMBU9DQTExMQ8wDQYDVQQLDAZUUEMtUzMxFTATBgNVBAsMDEluZGl2aWR1YWwtMjEZMBcGA1UEAwwQYmVjbG91MDAwMDAwMDIwNTBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABNoEqi0HZSjmGsdwWWD9LFsX2xywHQRduy2W701aHGceXLLTwRE4xXTI/G4YcYjo3lXQU7UdFPSyreQilMA/aqCjggEHMIIBAzAfBgNVHSMEGDAWgBS+pn5NPXyPoFXmwS8JLiwgQ7NCfzAMBgNVHRMBAf8EAjAAMEgGA1UdIARBMD8wPQYIYIEchu8qAQIwMTAvBggrBgEFBQcCARYjaHR0cDovL3d3dy5jZmNhLmNvbS5jbi91cy91cy0xNS5odG0wOgYDVR0fBDMwMTAvoC2gK4YpaHR0cDovLzIxMC43NC40Mi4zL09DQTExL1NNMi9jcmwxMjMwMC5jcmwwDgYDVR0PAQH/BAQDAgM4MB0GA1UdDgQWBBTiAdGyz6B0jsABAzMGaEbdwU42+zAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwDAYIKoEcz1UBg3UFAANHADBEAiBRD1TACNUK8pHq1587MFquMY8Jwr2CT4vJ1lRM5S3o3AIgP5wGpEFoMAT95RuJlzw/QgErXT5yQHs9s1rg7gmb0CQ=";
            // The Base64 certificate below is decoded and parsed as the default, used unless the
            // user enters another.
            sm2Cert = new SM2Cert(Strings.decodeBase64(mycert));
            System.err.println("mycert: " + mycert);
            System.err.println("mycert: " + sm2Cert);
        }

        while (true) {
            try {
                System.err.print("setcert>>>>>>");
                String certdata = reader.readLine();
                if (certdata == null) {
                    return;
                }
                // An empty line keeps the current certificate. A decode or parse failure goes to
                // the catch and prompts again.
                if (certdata.length() != 0) {
                    sm2Cert = new SM2Cert(Strings.decodeBase64(certdata));
                    System.err.print("setcert: " + certdata);
                    System.err.print("setcert: " + sm2Cert);
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            boolean linked = false;
            while (true) {
                try {
                    System.err.print("optional(0-defaultMode; 1-sessionMode)>>>>>>");
                    String optional = reader.readLine();
                    if (optional == null) {
                        return;
                    }
                    // Only the integer 1 selects session mode, and any other integer selects
                    // default mode. Non-numeric input throws and prompts again.
                    linked = Integer.parseInt(optional) == 1;
                    System.err.println("linked: " + linked);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                // Fresh 16 random bytes for each connection, Base64-encoded. The same value goes
                // to the constructor and, in session mode, to encryptClientRandom.
                String clientRandom = Strings.encodeBase64(RandomHelper.genBytes(16));
                ClientConnection client = new ClientConnection("sharkPin", sm2Cert, clientRandom, Constants.MODE_GCM, linked);

                if (linked) {
                    // Repeats until exchangeKey succeeds, building and printing a new request each
                    // time a response fails to decode or exchange.
                    while (true) {
                        try {
                            byte[] serverRandomRequestBytes = client.encryptClientRandom(clientRandom);
                            String serverRandomRequest = Strings.encodeBase64(serverRandomRequestBytes);
                            System.err.println("clientRandom: " + clientRandom);
                            System.err.println("serverRandomRequest<<<<<<" + serverRandomRequest);
                            System.err.print("serverRandomResponse>>>>>>");
                            String serverRandomRsp = reader.readLine();//应答报文
                            if (serverRandomRsp == null) {
                                return;
                            }
                            byte[] serverRandomResponse = Strings.decodeBase64(serverRandomRsp);
                            client.exchangeKey(serverRandomResponse);
                            System.err.println("clientRandom: " + client.getClientRandom());
                            System.err.println("serverRandom: " + client.getServerRandom());
                            // Leaves the exchange loop only after a successful key exchange.
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                byte[] sourceData = null;
                // This loop never breaks, so once a mode is chosen only end of input leaves it.
                // The certificate and mode prompts are not shown again.
                while (true) {
                    try {

                        // A new message is built each round from a fixed tag plus the current
                        // time, then sent as UTF-8 bytes.
                        String randomData = randomData();
                        sourceData = randomData.getBytes("UTF8");
                        System.err.println("sourceRandomxData: " + randomData);

                        // The request is the Base64 form of whatever encryptMessage returns.
                        String clientEncryptData = Strings.encodeBase64(client.encryptMessage(sourceData));
                        System.err.println("clientEncryptData<<<<<<" + clientEncryptData);
                        System.err.print("serverEncryptData>>>>>>");
                        String serverEncryptData = reader.readLine();//应答报文
                        if (serverEncryptData == null) {
                            return;
                        }
                        byte[] serverEncryptBytes = Strings.decodeBase64(serverEncryptData);

                        // The reply is decrypted and printed twice, as Base64 and as UTF-8 text.
                        byte[] decryptData = client.decryptMessage(serverEncryptBytes);
                        System.err.println("clientDecryptData: " + Strings.encodeBase64(decryptData));
                        System.err.println("clientDecryptData: " + new String(decryptData, "UTF8"));

                    } catch (Exception e) {
                        // Errors are printed, and the loop continues with a new message.
                        e.printStackTrace();
                    }
                }

            }

        }
    }

    /**
     * Returns "ServerHello#" followed by yyyyMMddHHmmss digits and a zone offset such as +0000.
     */
    static String randomData() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
        return String.format("ServerHello#%s", dateFormat.format(new Date()));
    }
}
