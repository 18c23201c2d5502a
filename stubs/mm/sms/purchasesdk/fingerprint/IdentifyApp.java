// Stand-in for the MM SMS billing SDK's fingerprint (mm.sms.purchasesdk.fingerprint.IdentifyApp),
// an outside library that cannot be had here: the transaction id is the upper-case hex SHA-256 of
// its four inputs (64 characters).
package mm.sms.purchasesdk.fingerprint;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IdentifyApp {

    public static String generateTransactionID(String appId, String payCode, String imei, String imsi) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (appId + "#" + payCode + "#" + imei + "#" + imsi).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02X", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
