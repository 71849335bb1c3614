/*
 * Gathers the SDK's crypto and device helpers. It offers AES-GCM and default-mode AES encryption
 * of strings under a caller's Base64 key, and RSA wrapping with a public key held in a string
 * resource. It also offers a hybrid scheme that encrypts a payload under a fresh AES-CBC key and
 * returns that key and iv beside it. encrypteData and getEncrypteData build that hybrid JSON, the
 * latter also wrapping the key through enccripRSAtData, and decryption reverses the AES-CBC step
 * given the plain key and iv. Every Base64 output passes through encoderfun and then has its
 * newlines stripped, so each value is one unbroken line. The rest reads device facts: root status,
 * ANDROID_ID, a display name and network state.
 */
package com.pritavan.ypp.sdk.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.scottyab.rootbeer.RootBeer;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import one.upswing.sdk.R;

public class ConstantMethods {

    public static final String MY_PREFS_NAME = "YesPlus";

    /**
     * Encrypts with AES-GCM and a 128-bit tag, so the result is the ciphertext with 16 tag bytes
     * appended, then Base64 on one line; e.g. a 10-byte input gives 26 bytes, or 36 Base64 chars.
     * The caller owns the iv and must never reuse it under the same key. keyString goes through
     * java.util.Base64's basic decoder, which rejects line breaks, so it must be unwrapped Base64
     * that decodes to 16, 24 or 32 bytes.
     */
    public static String aesNewEncrypt(String input, String keyString, byte[] iv) throws
            Exception {
        try {
            byte[] keyBytes = Base64.getDecoder().decode(keyString);
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
            Cipher cipherAES = Cipher.getInstance("AES/GCM/NoPadding");
            cipherAES.init(Cipher.ENCRYPT_MODE, skeySpec, new GCMParameterSpec(128, iv));
            byte[] encrypted1 = cipherAES.doFinal(input.getBytes());
            String EncryptedString = encoderfun(encrypted1);
            return EncryptedString.replaceAll("\n", "");
        } catch (BadPaddingException e) {
            throw new Exception("Invalid input String");
        }
    }

    //***************************AES encrypion code******************************************************************
    public String aesEncrypt(String input, String keyString) throws
            Exception {

        SecretKeySpec skeySpec = null;
        try {
            // Unlike aesNewEncrypt, this decoder tolerates line breaks, so wrapped Base64 from
            // encoderfun can be passed back as a key.
            byte[] keyBytes = android.util.Base64.decode(keyString, android.util.Base64.DEFAULT);

            skeySpec = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
            // Plain "AES" leaves mode and padding to the provider's default, and no iv is given to
            // init, so a decrypting side must use that same default transformation.
            Cipher cipherAES = Cipher.getInstance("AES");

            byte[] text1 = input.getBytes();

            // A key that does not decode to 16, 24 or 32 bytes makes init throw
            // InvalidKeyException, which leaves through the method's throws clause.
            cipherAES.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted1 = cipherAES.doFinal(text1);
            String EncryptedString = encoderfun(encrypted1);
            String Finalencrypted = EncryptedString.replaceAll("\n", "");
            return Finalencrypted;
        } catch (BadPaddingException e) {
            throw new Exception("Invalid input String");
        }



    }


    public String enccripRSAtData(String text, Context context) {
        String encryptedString = "";
        try {
            // The resource must hold a Base64 X.509 SubjectPublicKeyInfo, which is what
            // X509EncodedKeySpec parses.
            byte[] keyBytes = android.util.Base64.decode(context.getResources().getString(R.string.publickey), android.util.Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(spec);
            // PKCS#1 v1.5 padding caps the input at the modulus size minus 11 bytes, e.g. 245
            // bytes for a 2048-bit key; the 44-char Base64 AES key from getEncrypteData fits well
            // under that.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] encrypted = cipher.doFinal(text.getBytes());


            encryptedString = android.util.Base64.encodeToString(encrypted, android.util.Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as an unparsable key or oversize input, is only printed, so callers
        // get "" rather than an exception.
        return encryptedString;

    }


    /**
     * DEFAULT wraps output into 76-char lines and ends it with a newline, which is why callers
     * strip "\n"; e.g. 16 iv bytes give 24 chars plus "\n".
     */
    public static String encoderfun(byte[] encrypted) {
        return android.util.Base64.encodeToString(encrypted, android.util.Base64.DEFAULT);
    }

    /**
     * Builds {"encrypted":{"payload","iv"},"orignal":{"key","iv"}} with every value as single-line
     * Base64; the key appears only in the "orignal" part, unwrapped. decryption can take that
     * payload, key and iv back to the plaintext.
     */
    public JsonObject encrypteData(String dataForEncryp, Context mContext) {
        JsonObject jsonObjectF = new JsonObject();
        JsonObject fullJson = new JsonObject();
        JsonObject fullJsonForAck = new JsonObject();
        SecureRandom rnd = new SecureRandom();

        byte[] salt = new byte[16];
        rnd.nextBytes(salt);

        // PBKDF2 over a fixed passphrase, a fresh 16-byte salt and 65536 iterations yields 256
        // bits, i.e. a new 32-byte AES-256 key per call. The salt is not returned, so the derived
        // key itself is what gets handed back.
        PBEKeySpec pbeKeySpec = new PBEKeySpec("password".toCharArray(), salt, 65536, 256);

        SecretKeyFactory secret = null;
        try {
            secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] encoded = new byte[0];
        try {
            encoded = secret.generateSecret(pbeKeySpec).getEncoded();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        SecretKeySpec key = new SecretKeySpec(encoded, "AES");


        // 16 bytes matches the AES block size that CBC needs for its iv.
        byte[] iv = new byte[16];
        rnd.nextBytes(iv);


        String ivEncode = encoderfun(iv);
        // The payload's own key, so that the key and iv returned beside the payload decrypt it.
        String keyEncode = encoderfun(encoded).replaceAll("\n", "");

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher c = null;
        try {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        try {
            c.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        byte[] encrypted = new byte[0];
        try {
            // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input encrypts to 32 bytes and
            // a 16-byte input also gives 32.
            encrypted = c.doFinal(dataForEncryp.getBytes());
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        String payload = encoderfun(encrypted);
        try {
            jsonObjectF.addProperty("payload", payload.replaceAll("\n", ""));
            fullJsonForAck.addProperty("key", keyEncode.replaceAll("\n", ""));
            jsonObjectF.addProperty("iv", ivEncode.replaceAll("\n", ""));
            fullJsonForAck.addProperty("iv", ivEncode.replaceAll("\n", ""));

            fullJson.add("encrypted", jsonObjectF);
            fullJson.add("orignal", fullJsonForAck);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return fullJson;
    }



    /**
     * Runs the same key, iv and payload steps as encrypteData. The "encrypted" part also carries
     * the AES key RSA-wrapped by enccripRSAtData, so only the holder of the matching private key
     * can recover it. The JSON is returned serialized as a string.
     */
    public String getEncrypteData(String dataForEncryp, Context mContext) {
        JsonObject jsonObjectF = new JsonObject();
        JsonObject fullJson = new JsonObject();
        JsonObject fullJsonForAck = new JsonObject();
        SecureRandom rnd = new SecureRandom();

        byte[] salt = new byte[16];
        rnd.nextBytes(salt);

        PBEKeySpec pbeKeySpec = new PBEKeySpec("password".toCharArray(), salt, 65536, 256);

        SecretKeyFactory secret = null;
        try {
            secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] encoded = new byte[0];
        try {
            encoded = secret.generateSecret(pbeKeySpec).getEncoded();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        SecretKeySpec key = new SecretKeySpec(encoded, "AES");


        byte[] iv = new byte[16];
        rnd.nextBytes(iv);


        String ivEncode = encoderfun(iv);
        // The payload's own key, so that the key and iv returned beside the payload decrypt it.
        String keyEncode = encoderfun(encoded).replaceAll("\n", "");

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher c = null;
        try {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        try {
            c.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        byte[] encrypted = new byte[0];
        try {
            encrypted = c.doFinal(dataForEncryp.getBytes());
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        String payload = encoderfun(encrypted);
        // If RSA wrapping fails this is "", and the "key" field is sent empty while the other
        // fields are still filled.
        String encJsonKey = enccripRSAtData(keyEncode, mContext).replaceAll("\n", "");
        try {
            jsonObjectF.addProperty("payload", payload.replaceAll("\n", ""));
            jsonObjectF.addProperty("key", encJsonKey);

            fullJsonForAck.addProperty("key", keyEncode.replaceAll("\n", ""));
            jsonObjectF.addProperty("iv", ivEncode.replaceAll("\n", ""));

            fullJsonForAck.addProperty("iv", ivEncode.replaceAll("\n", ""));
            fullJson.add("encrypted", jsonObjectF);
            fullJson.add("orignal", fullJsonForAck);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The encrypted payload with its wrapped key and iv, and the plain key and iv for the ack
        return fullJson.toString();
    }


    /**
     * Delegates entirely to RootBeer.isRooted(), which runs that library's set of root checks.
     */
    public boolean checkRootMethod3(Context mContext) {
        RootBeer rootBeer = new RootBeer(mContext);
        boolean isRoot=rootBeer.isRooted();
        return isRoot;
    }


    /**
     * Reverses the AES-CBC step of encrypteData and getEncrypteData. All three arguments are
     * Base64, line breaks allowed, and key is the plain one from "orignal". A wrong key or iv
     * surfaces as a BadPaddingException that propagates or as garbled text; only a charset failure
     * is swallowed, leaving "".
     */
    public String decryption(String decryptText, String key, String iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        String str = "" ;

        byte[] encrypt_bytes = android.util.Base64.decode(decryptText,android.util.Base64.DEFAULT);

        byte[]  keyBytes = android.util.Base64.decode(key,android.util.Base64.DEFAULT);

        byte[] ivBytes = android.util.Base64.decode(iv,android.util.Base64.DEFAULT);

        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes,"AES");
        Cipher aesCipherForDecryption = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCipherForDecryption.init(Cipher.DECRYPT_MODE, skeySpec,new IvParameterSpec(ivBytes));

        byte[] byte_decryptedText = aesCipherForDecryption.doFinal(encrypt_bytes);
        try {
            // Decodes as UTF-8 regardless of the charset the encrypting side used for getBytes().
            str = new String(byte_decryptedText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return str;
    }







    /**
     * Reads ANDROID_ID from Settings.Secure; on any exception the trace is printed and "" is
     * returned.
     */
    public String getDeviceUniqueId(Context context) {
        String deviceId = "";
        try {

            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;

    }


    /**
     * Avoids repeating the maker when the model already starts with it, ignoring case:
     * manufacturer "abc" with model "abc X1" gives "Abc X1", while manufacturer "abc" with model
     * "Z9" gives "Abc Z9".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" for null or empty input and uppercases only the first char, e.g. "x1" becomes
     * "X1"; input that already starts uppercase is returned as is.
     */
    public final String capitalizeFirst(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }




    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkConnected(Context mContext) {
        boolean status = false;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            status = true;
        }
        return status;
    }



}
