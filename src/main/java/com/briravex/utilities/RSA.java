/*
 * Generates an RSA key pair and stores each key as two serialized BigIntegers, the modulus first
 * and then the exponent, in its own file. The read methods rebuild a PublicKey or PrivateKey from
 * such a file in the same order through KeyFactory. Encryption turns bytes into Base64 text, and
 * decryption turns Base64 text back into a UTF-8 string, both with the "RSA/None/NoPadding"
 * transformation from the "BC" provider. main chains these steps from the command line: "genrsa"
 * writes the two key files, "encrypt" needs the public key file and a plaintext, and "decrypt"
 * needs the private key file and a Base64 ciphertext.
 */
package com.briravex.utilities;

import com.briravex.utilities.RSAUtililies.Base64;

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
	 * Writes the public modulus and exponent to puk, then the private modulus and exponent to prk.
	 * Any exception is printed and swallowed, so the caller gets no error. If saving prk fails,
	 * puk may already have been written.
	 */
	public static void generateKeyPair(String puk,String prk) {
		
        try {
        	
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            
            // Sets the key size to a 1024-bit modulus.
            kpg.initialize(1024);
            KeyPair kp = kpg.genKeyPair();
            
            PublicKey publicKey = kp.getPublic();
            PrivateKey privateKey = kp.getPrivate();
            KeyFactory fact = KeyFactory.getInstance("RSA");
            // Converting both keys to specs reduces them to plain modulus/exponent pairs that can
            // be stored as BigIntegers. The private spec carries only the modulus and the private
            // exponent, without CRT values.
            RSAPublicKeySpec pub = fact.getKeySpec(publicKey, RSAPublicKeySpec.class);
            RSAPrivateKeySpec priv = fact.getKeySpec(privateKey, RSAPrivateKeySpec.class);
            
            saveToFile(puk,pub.getModulus(), pub.getPublicExponent());
            saveToFile(prk,priv.getModulus(), priv.getPrivateExponent());
            
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }
	
	/**
	 * Writes the modulus object and then the exponent object. Both readers cast the two objects in
	 * that order. FileOutputStream replaces an existing file. Failures other than IOException are
	 * wrapped in an IOException, and the stream is closed in finally even when a write fails.
	 */
	public static void saveToFile(String fileName,BigInteger mod, BigInteger exp)throws IOException {
        ObjectOutputStream oout = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
        try {
            oout.writeObject(mod);
            oout.writeObject(exp);
        }catch(Exception e) {
            throw new IOException("Unexpected error", e);
        }finally {
            oout.close();
        }
    }
 
    /**
     * Reads the public key from a stream.
     * 
     * @param in stream where the public key has been previously saved
     * @return the PublicKey read from the stream
     * 
     * @throws IOException
     */
    public static PublicKey readKeyFromFile(InputStream in)throws IOException {
        // Building the ObjectInputStream reads the stream header, so a bad or empty file throws
        // IOException before the try block. Failures after that, such as a wrong cast or an
        // invalid key, become a RuntimeException. Closing oin also closes the caller's stream.
        ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(in));
        try {
            BigInteger m = (BigInteger) oin.readObject();
            BigInteger e = (BigInteger) oin.readObject();
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PublicKey pubKey = fact.generatePublic(keySpec);
            return pubKey;
        }catch (Exception e) {
            throw new RuntimeException("Spurious serialisation error", e);
        }finally {
            oin.close();
        }
    }
      
	/**
	 * Works like readKeyFromFile, but feeds the modulus and the private exponent into
	 * RSAPrivateKeySpec. The same exception split applies.
	 */
	public static PrivateKey readPrivateKeyFromFile(InputStream in)throws IOException {
        ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(in));
        try {
            BigInteger m = (BigInteger) oin.readObject();
            BigInteger e = (BigInteger) oin.readObject();
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(m, e);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            PrivateKey pubKey = fact.generatePrivate(keySpec);
            return pubKey;
        }catch (Exception e) {
            throw new RuntimeException("Spurious serialisation error", e);
        }finally {
            oin.close();
        }
    }
	
	/**
	 * Raw RSA with no padding: the input is treated as a single number and must fit under the
	 * modulus, or doFinal throws. Any failure, including a missing "BC" provider, is printed and
	 * the method returns null.
	 */
	public static String rsaEncrypt(PublicKey pubKey,byte[] pTestCipherText) {
        
        try {
            Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE,pubKey);
            
            byte[] cipherData = cipher.doFinal(pTestCipherText);
    
            return Base64.encode(cipherData);
        }catch(Exception exc){
        	exc.printStackTrace();
        }
        return null;
        
    }
    
    public static String rsaDecrypt(PrivateKey privKey, String pCipherText) {
        
        try {
            // Uses the same transformation and provider as rsaEncrypt, so text from that method
            // decrypts with the matching private key.
            Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
            cipher.init(Cipher.DECRYPT_MODE,privKey);
            
            byte[] decryptedText = cipher.doFinal(Base64.decode(pCipherText));

            // Reads the recovered bytes as UTF-8, matching the getBytes("UTF-8") used by the
            // encrypt command.
            return new String(decryptedText, "UTF-8");
        }catch(Exception exc){
        	exc.printStackTrace();
        }
        return null;
        
    }
	
	/**
	 * Each command reads args[1] and args[2] without checking their count, so missing arguments
	 * throw ArrayIndexOutOfBoundsException. An unknown command does nothing.
	 */
	public static void main(String args[]) {
		
		String enc;
		String dec;
		PublicKey pb;
		PrivateKey pk;
		    	
    	if(args[0].equals("genrsa"))
    	{
    		generateKeyPair(args[1],args[2]);
    	}
    	else if(args[0].equals("encrypt"))
    	{
    		File inf = new File(args[1]);
   		
	    	try
	    	{
	    		// The FileInputStream is closed inside readKeyFromFile when its ObjectInputStream
	    		// is closed.
	    		pb = RSA.readKeyFromFile(new FileInputStream(inf));
	    		enc = RSA.rsaEncrypt(pb,args[2].getBytes("UTF-8"));
	    		// If rsaEncrypt failed, this prints "null".
	    		System.out.println(enc); 
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}   		
    	}
    	else if(args[0].equals("decrypt"))
    	{
    		File inf = new File(args[1]);
    		
	    	try
	    	{
	    		pk = RSA.readPrivateKeyFromFile(new FileInputStream(inf));
	    		// args[2] must be Base64 text such as the output of the encrypt command.
	    		dec = RSA.rsaDecrypt(pk, args[2]);
	    		System.out.println(dec); 
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    	}   
    	}

    }

}
