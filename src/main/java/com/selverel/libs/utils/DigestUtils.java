package com.selverel.libs.utils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    /** Lowercase hex MD5 of the file's content, or null if it cannot be read. */
    public static String digestMD5(File file) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(FileUtils.readFileToByteArray(file));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
