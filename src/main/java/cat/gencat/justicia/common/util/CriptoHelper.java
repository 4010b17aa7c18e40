/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, carrying
 * ciphertext as URL-safe Base64 text that can be placed in cookie values. Both directions build
 * the key from the bytes of CLAVE and use the same eight-zero-byte IV, so values from encriptar
 * decrypt back with desencriptar. Every checked crypto failure, including a wrong or corrupted
 * ciphertext, is rethrown as SignatureException carrying the original message. A separate pair
 * turns objects into Base64 text through Java serialization and back. A main method decrypts an
 * embedded token and prints the result.
 */
package cat.gencat.justicia.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

public class CriptoHelper extends CommonHelper{
	
	
    private static final String ALGORITHM = "DESede/CBC/PKCS5Padding";
	
    /**
     * DESedeKeySpec reads the first 24 bytes of this string in the platform default encoding, and
     * fewer than 24 bytes throws InvalidKeyException.
     */
    private static final String CLAVE = "PLACEHOLDER_3DES_KEY_24B";

    public static void main(String[] args) {

    	String token="az8xTbmGbwijGxRVREL9GKs04lEsYLK8d_4iOneYbfuSakPi_xZz0u6s9QleGSUSmFQlK1oUi8WR0ZZMvnEmJmKyZqmU1qS4j0rZu2kpnSqz0co9wEYv7PpZfBK0UztM1PURnrw7Szy8lWYDA4h7RjyVA_K3wtsp";

    	try {
			// If decryption fails, the stack trace is printed instead.
			System.out.println(CriptoHelper.desencriptar(token));
		} catch (SignatureException e) {
			
			e.printStackTrace();
		}
	}	
    
	public static String encriptar(String data) throws SignatureException{
		return encriptar(data, CLAVE);
	}
	
	public static String encriptar(String data, String clave) throws SignatureException{
		String result = "";		
		try{
			// The key and Cipher are built anew on each call, so no cipher state is shared between
			// threads.
			DESedeKeySpec keySpec = new DESedeKeySpec(CLAVE.getBytes());
            SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
	         cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
	         // PKCS5 always adds 1 to 8 bytes, so 8 or 10 UTF-8 bytes pad to 16. Those 16 bytes
	         // give 22 Base64 characters with no '=' padding, using '-' and '_' in place of '+'
	         // and '/'.
	         result =  Base64.encodeBase64URLSafeString(cipher.doFinal(data.getBytes(("UTF-8"))));
		} catch (InvalidKeySpecException ikse) {
			throw new SignatureException("Failed to initialize Cipher: " + ikse.getMessage());
		} catch (UnsupportedEncodingException uee) {
			throw new SignatureException("Failed to initialize Cipher: " + uee.getMessage());
		} catch (InvalidAlgorithmParameterException iape) {
			throw new SignatureException("Failed to initialize Cipher: " + iape.getMessage());
		} catch (NoSuchPaddingException nspe) {
			throw new SignatureException("Failed to initialize Cipher: " + nspe.getMessage());
		} catch (NoSuchAlgorithmException nsae) {
			throw new SignatureException("Failed to initialize Cipher: " + nsae.getMessage());
		} catch (InvalidKeyException ike) {
			throw new SignatureException("Failed to encrypt: " + ike.getMessage());
		} catch (BadPaddingException bpe) {
			throw new SignatureException("Failed to encrypt: " + bpe.getMessage());
		} catch (IllegalBlockSizeException ibse) {
			throw new SignatureException("Failed to encrypt: " + ibse.getMessage());			
		}	
		
		return result;
	}

	 public static String desencriptar(String data) throws SignatureException{
		return desencriptar(data, CLAVE);
	}	
	
    public static String desencriptar(String data, String clave) throws SignatureException{
		String result = "";		
		try{
			DESedeKeySpec keySpec = new DESedeKeySpec(CLAVE.getBytes());
            SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
         cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
         // Text is decoded as UTF-8 to mirror encriptar. Input not produced by encriptar normally
         // fails the padding or block-size check and surfaces as SignatureException, while null
         // data throws an unwrapped NullPointerException.
         result = new String(cipher.doFinal(Base64.decodeBase64((data).getBytes())),"UTF-8");
		} catch (UnsupportedEncodingException uee) {
			throw new SignatureException("Failed to initialize Cipher: " + uee.getMessage());
		} catch (InvalidKeySpecException ikse) {
			throw new SignatureException("Failed to initialize Cipher: " + ikse.getMessage());
		} catch (InvalidAlgorithmParameterException iape) {
			throw new SignatureException("Failed to initialize Cipher: " + iape.getMessage());
		} catch (NoSuchPaddingException nspe) {
			throw new SignatureException("Failed to initialize Cipher: " + nspe.getMessage());
		} catch (NoSuchAlgorithmException nsae) {
			throw new SignatureException("Failed to initialize Cipher: " + nsae.getMessage());
		} catch (InvalidKeyException ike) {
			throw new SignatureException("Failed to decrypt: " + ike.getMessage());
		} catch (BadPaddingException bpe) {
			throw new SignatureException("Failed to decrypt: " + bpe.getMessage());
		} catch (IllegalBlockSizeException ibse) {
			throw new SignatureException("Failed to decrypt: " + ibse.getMessage());			
		}				
		
		return result;
	} 
	
	
	public static String serializarObject(Object obj) throws IOException{
		String result = null;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();  
		ObjectOutputStream oos = new ObjectOutputStream(bos); 
		// obj must be Serializable, or writeObject throws NotSerializableException, an
		// IOException. The result uses the same URL-safe Base64 as encriptar but is not encrypted.
		oos.writeObject(obj);
		
		result = Base64.encodeBase64URLSafeString(bos.toByteArray());
		return result;
	}
	
	private static Object deserializarObject(String data) throws IOException, ClassNotFoundException{
		Object obj = null;
		
		// Reverses serializarObject; readObject throws ClassNotFoundException when the stored
		// class is not on the classpath.
		ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decodeBase64(data.getBytes()));  
		ObjectInputStream ois = new ObjectInputStream(bis);
        obj = ois.readObject();
        ois.close();
        bis.close();
		return obj;
	}
}
