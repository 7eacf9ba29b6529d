/*
 * Generates 2048-bit RSA key pairs, stores each key as two serialized BigIntegers (modulus, then
 * exponent), rebuilds JCA keys from those files, and encrypts or decrypts with RSA OAEP (SHA-256,
 * MGF1) through the "BC" provider, carrying ciphertext as Base64 text. saveToFile writes the
 * format that readKeyFromFile and readPrivateKeyFromFile expect, so their write and read order
 * must stay in step. main wraps these steps in a command-line tool.
 */
package com.briravex.utilities;

import com.android.vending.billing.utilities.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSA {

    /**
     * Takes the modulus and exponent from KeyFactory key specs and writes only those numbers,
     * which the read methods turn back into keys. Any failure, including an IOException from
     * saveToFile, is rethrown as a RuntimeException.
     */
    public static void generateKeyPair(String pPublicKeyFileName, String pPrivateKeyFileName) {
        try {
	        KeyPairGenerator kpg;
	        kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);

	        KeyPair kp = kpg.genKeyPair();
	        PublicKey publicKey = kp.getPublic();
	        PrivateKey privateKey = kp.getPrivate();
	
	        KeyFactory fact = KeyFactory.getInstance("RSA");
	        RSAPublicKeySpec pub = fact.getKeySpec(publicKey, RSAPublicKeySpec.class);
	        RSAPrivateKeySpec priv = fact.getKeySpec(privateKey, RSAPrivateKeySpec.class);
	
	        saveToFile(pPublicKeyFileName, pub.getModulus(), pub.getPublicExponent());
	        // RSAPrivateKeySpec holds only the modulus and private exponent, so the private key
	        // file has no CRT values and the rebuilt key uses just those two numbers.
	        saveToFile(pPrivateKeyFileName, priv.getModulus(), priv.getPrivateExponent());
        } catch (Exception e) { throw new RuntimeException("Key pair generation failed", e); }
    }
    
    /**
     * Overwrites pFileName. The close in finally flushes the BufferedOutputStream; without it the
     * written objects could stay in the buffer and the file would be incomplete.
     */
    public static void saveToFile(String pFileName, BigInteger pModulus, BigInteger pExponent) throws IOException {

        ObjectOutputStream oout = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(pFileName)));
        try {
            oout.writeObject(pModulus);
            oout.writeObject(pExponent);
        } catch (Exception e) {
            throw new IOException("Unexpected error", e);
        } finally {
            oout.close();
        }
    }
    
    public static PublicKey readKeyFromFile(InputStream pInputStream) throws IOException {
        // The ObjectInputStream constructor reads the stream header, so input in another format
        // fails with an IOException before the try block. Later read, cast or key errors become a
        // RuntimeException, and oin.close() also closes pInputStream.
        ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(pInputStream));
        try {
            BigInteger m = (BigInteger) oin.readObject();
            BigInteger e = (BigInteger) oin.readObject();
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PublicKey publicKey = fact.generatePublic(keySpec);
            return publicKey;
        } catch (Exception e) {
            throw new RuntimeException("Spurious serialisation error", e);
        } finally {
            oin.close();
        }
    }
    
    /**
     * Same file format and error handling as readKeyFromFile, but the second number is taken as
     * the private exponent.
     */
    public static PrivateKey readPrivateKeyFromFile(InputStream pInputStream) throws IOException {
        ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(pInputStream));
        try {
            BigInteger m = (BigInteger) oin.readObject();
            BigInteger e = (BigInteger) oin.readObject();
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(m, e);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = fact.generatePrivate(keySpec);
            return privateKey;
        } catch (Exception e) {
            throw new RuntimeException("Spurious serialisation error", e);
        } finally {
            oin.close();
        }
    }
    
    public static String rsaEncrypt(PublicKey pPublicKey, byte[] pTextBytes){
	    Cipher cipher;
	    try {
	        // With a 2048-bit key and SHA-256 OAEP, doFinal accepts at most 256 - 2*32 - 2 = 190
	        // input bytes. Longer input fails and is rethrown as a RuntimeException, and a missing
	        // "BC" provider fails the same way.
	        cipher = Cipher.getInstance("RSA/None/OAEPWithSHA-256AndMGF1Padding", "BC");
	        cipher.init(Cipher.ENCRYPT_MODE, pPublicKey);
	        return Base64.encode(cipher.doFinal(pTextBytes));
	    } catch(Exception e) { throw new RuntimeException("Encryption failed", e); }
    }
    
    public static String rsaDecrypt(PrivateKey pPrivateKey, String pEncriptedText){
	    Cipher cipher;
	    try {
	        cipher = Cipher.getInstance("RSA/None/OAEPWithSHA-256AndMGF1Padding", "BC");
	        cipher.init(Cipher.DECRYPT_MODE, pPrivateKey);
	        // Reverses rsaEncrypt: the Base64 text becomes bytes, OAEP decrypts them, and the
	        // result is read as UTF-8. Plaintext that was not UTF-8 text therefore does not come
	        // back byte for byte.
	        return new String(cipher.doFinal(Base64.decode(pEncriptedText)), "UTF-8");
	    } catch(Exception e) { throw new RuntimeException("Decryption failed", e); }
    }
    
    /**
     * pParams[0] selects the command. genrsa takes public and private key file names. encrypt
     * takes a public key file and plaintext. decrypt takes a private key file and Base64
     * ciphertext. Results are printed, and an unknown command does nothing.
     */
    public static void main(String[] pParams) {
        String command = pParams[0];
        
        if (command.equals("genrsa")) {
            String publicKeyFile = pParams[1];
            String privateKeyFile = pParams[2];
            RSA.generateKeyPair(publicKeyFile, privateKeyFile);

        } else if (command.equals("encrypt")) {
            File publicKeyFile = new File(pParams[1]);
            try {
            	PublicKey publicKey = RSA.readKeyFromFile(new FileInputStream(publicKeyFile));
                System.out.println(RSA.rsaEncrypt(publicKey, pParams[2].getBytes("UTF-8")));
            } catch (Exception e) { e.printStackTrace(); }
        } else if (command.equals("decrypt")) {
            File privateKeyFile = new File(pParams[1]);
            try {
            	PrivateKey privateKey = RSA.readPrivateKeyFromFile(new FileInputStream(privateKeyFile));
                System.out.println(RSA.rsaDecrypt(privateKey, pParams[2]));
            } catch (Exception e) { e.printStackTrace(); }
        }
   }
}
