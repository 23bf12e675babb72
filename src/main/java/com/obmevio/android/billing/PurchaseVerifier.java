package com.obmevio.android.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.obmevio.android.WGSDK;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks a store's signature over the signed purchase data. */
public class PurchaseVerifier {

    /**
     * @param base64PublicKey the store's X509 RSA public key, Base64-encoded
     * @param algorithm       a java.security.Signature algorithm such as "SHA512withRSA"
     * @return true only for a valid signature; false for empty or invalid input
     */
    public static boolean verify(String base64PublicKey, String signedData, String base64Signature, String algorithm) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64Signature)) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            signature.update(signedData.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(base64Signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(WGSDK.TAG, "verify failed: " + e);
            return false;
        }
    }
}
