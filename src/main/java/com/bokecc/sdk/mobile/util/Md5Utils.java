/*
 * Computes MD5 hashes of a file's contents or a string's bytes and returns them as hex text from
 * Hex.toHexString.
 */
package com.bokecc.sdk.mobile.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * Streams the file through the digest in 1024-byte reads, so a large file is never loaded
     * whole. Any failure, such as a missing file, is logged and returns an empty string rather
     * than null.
     */
    public static String digestFile(File file) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream fis = null;

            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = 0;
            try {
                while (-1 != (length = fis.read(buffer, 0, buffer.length))) {
                    digest.update(buffer, 0, length);
                }
            } finally {
                // Closing in finally releases the file handle even when a read throws.
                fis.close();
            }
            result = Hex.toHexString(digest.digest());
        } catch (Exception e) {
            Log.e("Md5 Error", e.getMessage());
        }
        return result;
    }
    
    
    public static String md5(String text) {
    	// Unlike digestFile, a missing algorithm gives null here.
    	return digestString(text, "MD5");
    }
    
    /**
     * Hashes the string's bytes in the platform default charset and returns null if the algorithm
     * is unavailable. A null text throws NullPointerException, because only
     * NoSuchAlgorithmException is caught.
     */
    private static String digestString(String text, String algorithm) {  
        String hash = null;  
        try {  
            MessageDigest md = MessageDigest.getInstance(algorithm);  
            byte[] bytes = md.digest(text.getBytes());  
            hash = Hex.toHexString(bytes);  
        } catch (NoSuchAlgorithmException e) {  
        }  
        return hash;  
    }

}
