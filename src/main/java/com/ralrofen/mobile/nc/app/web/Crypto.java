/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, Base64-encoding the
 * ciphertext, and builds a device identity string for requests. Key and IV come as comma-separated
 * hex from two native methods and are cached in static fields on first use. A non-empty caller key
 * replaces the native key. All state is static and shared, so key and keyBytes persist across
 * calls. getDeviceInfo reads and stores a serial in shared preferences.
 */
package com.ralrofen.mobile.nc.app.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Crypto {
    public static String playerId, deviceSerial;
    public static Context appContext;
    /**
     * Overwritten by every encrypt or decrypt call before use.
     */
    public static byte[] keyBytes;
    public static String key, appId, appIv;

    static{
        // Loads the native library that provides the key and IV.
        System.loadLibrary("NativeLibrary");

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String encrypt(String str, String keyStr) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String empty = "";

        // The native values are fetched only while appId is null or empty; appIv is fetched along
        // with it.
        if(appId == null || appId.length() == 0){
            appIv = getAppIv_key();
            appId = getAppId_key();
        }

        // key keeps the first non-null keyStr passed in.
        if(key == null){
            key = keyStr;
        }
        // A null or empty keyStr uses the native appId hex as key bytes; otherwise the UTF-8 bytes
        // of keyStr are used. DESKeySpec takes the first 8 bytes and throws InvalidKeyException if
        // there are fewer.
        if (keyStr == null || keyStr.equals(empty)) {
            keyBytes = hexToBytes(appId);
        } else {
            if (keyStr.equals(empty)){
                keyBytes = key.equals(empty)?keyBytes:key.getBytes("utf8");
            }else{
                keyBytes = keyStr.getBytes("utf8");
            }
        }

        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

        SecretKeyFactory SecretKey = SecretKeyFactory.getInstance("DES");
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        // Mode 1 is Cipher.ENCRYPT_MODE. The IV comes from the appIv hex, and CBC needs exactly 8
        // IV bytes.
        cipher.init(1, SecretKey.generateSecret(keySpec), new IvParameterSpec(hexToBytes(appIv)));

        // The default charset is used here and in decrypt's String constructor, so both ends must
        // share it.
        byte[] plainText = cipher.doFinal(str.getBytes());
        // Flag 0 is Base64.DEFAULT, which wraps lines at 76 characters and ends with a newline.
        return new String(Base64.encode(plainText, 0));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String decrypt(String value, String keyStr) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if(appId == null || appId.length() == 0){
            appIv = getAppIv_key();
            appId = getAppId_key();
        }

        if(key == null) {
            key = keyStr;
        }
        if (keyStr == null || keyStr.equals("")) {
            keyBytes = hexToBytes(appId);
        } else {
            if (keyStr.equals("")){
                keyBytes = key.equals("")?keyBytes:key.getBytes("utf8");
            }else {
                keyBytes = keyStr.getBytes("utf8");
            }
        }

        // Key selection mirrors encrypt, so the same keyStr reproduces the same key.
        byte[] encryptedData = Base64.decode(value.getBytes(), 0);

        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

        SecretKeyFactory SecretKey = SecretKeyFactory.getInstance("DES");

        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        cipher.init(Cipher.DECRYPT_MODE, SecretKey.generateSecret(keySpec),
                new IvParameterSpec(hexToBytes(appIv)));
        byte[] clear = cipher.doFinal(encryptedData);
        String s = new String(clear);
        return s;
    }

    /**
     * Parses comma-separated hex, so "1f,a0" gives {0x1f, -96}: the byte cast wraps values above
     * 7f and keeps only the low 8 bits. Null or empty input fetches the native values but still
     * parses the argument. That parse fails, and the failure is toasted and rethrown as
     * IllegalArgumentException.
     */
    public static byte[] hexToBytes(String HexData){
        String[] sArray;

        try {
            if(HexData == null || HexData.length() == 0) {
                appIv = getAppIv_key();
                appId = getAppId_key();
            }

            sArray = HexData.split(",");
            int count = sArray.length;
            byte[] keyB = new byte[count];
            int i = 0;
            for(String s : sArray) {
                keyB[i++] = (byte)Integer.parseInt(s, 16);
            }
            return keyB;
        } catch (Exception e) {
            Toast.makeText(appContext, e.toString(), Toast.LENGTH_SHORT).show();
            throw new IllegalArgumentException(e);
        }
    }

    public static native String getAppId_key();
    public static native String getAppIv_key();

    /**
     * Takes the serial from the cached field, then the saved "DeviceSerial", then the playerId or
     * the upper-cased Build.SERIAL, saving that choice. A serial of "UNKNOWN" becomes ANDROID_ID
     * after the save, so the replacement is not stored. The result looks like
     * "<serial>#com.example.nc.app#<version>".
     */
    public static String getDeviceInfo(Context context){

        SharedPreferences sp = context.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);


        if(playerId == null || playerId.equals("")) {
            try {
                playerId = sp.getString("GT_PLAYER_ID", "");
            } catch (Exception e) {

            }
        }

        if( deviceSerial == null || deviceSerial.equals("")){
            try {
                deviceSerial = sp.getString("DeviceSerial", "");
            } catch (Exception e) {

            }
        }
        if( deviceSerial == null || deviceSerial.equals("")){
            deviceSerial =  (playerId == null ||  playerId.equals(""))?Build.SERIAL.toUpperCase():playerId;

            try {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("DeviceSerial", deviceSerial).apply();
            } catch (Exception e) {

            }

        }

        // fall back to the Android ID when the serial is unavailable
        if (deviceSerial.equals("UNKNOWN")) {
            deviceSerial = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        // Overwrites the shared WebAPIAsync.defaultIndex on every call.
        WebAPIAsync.defaultIndex = "com.example.nc.app";
        return deviceSerial + "#" + WebAPIAsync.defaultIndex + "#" + WebAPIAsync.getVersion();
    }
}
