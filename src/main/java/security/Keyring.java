/*
 * Holds decoded keys in two maps, one for encrypting and one for decrypting, each indexed by key
 * ID and method name joined with '@'. The add methods choose a key class from the method name,
 * decode the supplied string into it and store it, replacing any earlier entry under the same
 * index. The has, get and remove methods rebuild that same index string to find entries.
 */
package security;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import security.AES128.MyAES128Key;
import security.DESede.MyDESedeKey;
import security.RSA.MyRSAPrivateKey;
import security.RSA.MyRSAPublicKey;

public class Keyring {
	
	/**
	 * Index strings look like "k1@AES_128"; the same index may appear in both maps when a pair is
	 * stored.
	 */
	private Hashtable<String,RXKey> decryptionKeys;
	private Hashtable<String,RXKey> encryptionKeys;
	
	public Keyring() {
		
		decryptionKeys = new Hashtable<String,RXKey>();
		encryptionKeys = new Hashtable<String,RXKey>();
		
	}
	
	/**
	 * decode runs before put, so a string that fails to decode leaves the map unchanged.
	 */
	public void addDecryptionKey(String keyID, String method, String deckey) 
	    throws InvalidEncryptionMethodException, InvalidKeyException{
		
		RXKey k = getPrivateRXKeyForMethod(method);
		k.decode(deckey);
		decryptionKeys.put(keyID+"@"+method, k);
		
	}
	
	public void addEncryptionKey(String keyID, String method, String enckey) 
	    throws InvalidEncryptionMethodException, InvalidKeyException{
		
		RXKey k = getPublicRXKeyForMethod(method);
		k.decode(enckey);
		encryptionKeys.put(keyID+"@"+method, k);
		
	}
	
	/**
	 * Both strings are decoded before either map is touched, so a failure in either leaves both
	 * maps as they were.
	 */
	public void addKeyPair(String keyID, String method, String enckey, String deckey) 
	    throws InvalidKeyException, InvalidEncryptionMethodException {
		
		RXKey publicKey = getPublicRXKeyForMethod(method);
		RXKey privateKey = getPrivateRXKeyForMethod(method);
		publicKey.decode(enckey);
		privateKey.decode(deckey);
		encryptionKeys.put(keyID+"@"+method, publicKey);
		decryptionKeys.put(keyID+"@"+method, privateKey);
		
	}
	
	/**
	 * Returns null rather than throwing when nothing is stored under the index.
	 */
	public Object getDecryptionKey(String keyID, String method) throws KeyNotFoundException{
		
		return decryptionKeys.get(keyID + "@" + method);
		
	}
	
	public Object getEncryptionKey(String keyID, String method) throws KeyNotFoundException{
		
		return encryptionKeys.get(keyID + "@" + method);
		
	}
	
	/**
	 * Returns a fresh, empty instance on each call. AES_128 and DESede use the same class here as
	 * in getPublicRXKeyForMethod; only RSA_V1_5 differs.
	 */
	public RXKey getPrivateRXKeyForMethod(String methodname) throws InvalidEncryptionMethodException{
		
		if (methodname == null) throw new InvalidEncryptionMethodException();
		
		if(methodname.equals("AES_128")){
			return new MyAES128Key();
		}
		if(methodname.equals("DESede")){
			return new MyDESedeKey();
		}
		if(methodname.equals("RSA_V1_5")){
			return new MyRSAPrivateKey();
		}
		throw new InvalidEncryptionMethodException();
		
	}
	
	public RXKey getPublicRXKeyForMethod(String methodname) throws InvalidEncryptionMethodException{
		
		if(methodname==null) throw new InvalidEncryptionMethodException();
		
		if(methodname.equals("AES_128")){
			return new MyAES128Key();
		}
		if(methodname.equals("DESede")){
			return new MyDESedeKey();
		}
		if(methodname.equals("RSA_V1_5")){
			return new MyRSAPublicKey();
		}
		throw new InvalidEncryptionMethodException();
		
	}
	
	public boolean hasDecryptionKey(String keyID, String method){
		
		return decryptionKeys.containsKey(keyID+"@"+method);
		
	}
	
	public boolean hasEncryptionKey(String keyID, String method){
		
		return encryptionKeys.containsKey(keyID+"@"+method);
	
	}
	
	/**
	 * Needs entries in both maps, whereas hasKey below accepts either one.
	 */
	public boolean hasKeyPair(String keyID, String method){
		
		if(encryptionKeys.containsKey(keyID+"@"+method) && 
		   decryptionKeys.containsKey(keyID+"@"+method)){
			
			return true;
			
		}else return false;
	
	}
	
	public boolean hasKey(String keyID,String method){
		
		if(encryptionKeys.containsKey(keyID+"@"+method) ||
		   decryptionKeys.containsKey(keyID+"@"+method)){
			
			return true;
			
		}else return false;
		
	}

	public void removeDecryptionKey(String keyID, String method){
		
		decryptionKeys.remove(keyID+"@"+method);
		
	}
	
	public void removeEncryptionKey(String keyID, String method){
		
		encryptionKeys.remove(keyID+"@"+method);
		
	}
	
	public void removeKeyPair(String keyID, String method){
		
		encryptionKeys.remove(keyID+"@"+method);
		decryptionKeys.remove(keyID+"@"+method);
		
	}
	
	/**
	 * Returns the full index strings, not bare IDs. Decryption entries come first, then
	 * encryption-only ones. For example, "a@RSA_V1_5" held in both maps is listed once.
	 */
	public Vector getKeyIDs(){
		
		Vector<String> allKeys = new Vector<String>();
		
		Iterator deckeys = decryptionKeys.keySet().iterator();
		while (deckeys.hasNext()){
			
			allKeys.add((String)deckeys.next());
			
		}
		
		Iterator enckeys = encryptionKeys.keySet().iterator();
		while(enckeys.hasNext()){
			
			String key = (String) enckeys.next();
			if(!decryptionKeys.containsKey(key)) allKeys.add(key);
			
		}
		
		return allKeys;
		
	}

	/**
	 * Takes an already joined index such as "k1@DESede" instead of separate ID and method.
	 */
	public boolean hasEncryptionKey(String id) {		
		return encryptionKeys.containsKey(id);
	}
	
	public boolean hasDecryptionKey(String id) {
		return decryptionKeys.containsKey(id);
	}

}
