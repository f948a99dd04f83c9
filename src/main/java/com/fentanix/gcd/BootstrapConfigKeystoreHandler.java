package com.fentanix.gcd;

/**
 * BootstrapConfigKeystoreHandler - interface used to extend functionality
 * wherein a user provided class is requested and used to save and provide the
 * raw key from the keystore. The trivial example simply returns a fixed key.
 * 
 */
public interface BootstrapConfigKeystoreHandler {

   /**
    * Causes the handler to save the key in a secure/encrypted manner, perhaps
    * in conjunction with a pass phrase.
    * 
    * @param rawKey the key, in String form, as supplied by the user that will
    * be used as the basis of the master key. This is not the master key
    * itself.
    */
   public void setKey(String rawKey);
   
   /**
    * Causes the handler to retrieve, in secure/encrypted manner, the raw key
    * used to instantiate the master key. This method can return NULL.
    * 
    * @return the key as a String
    */
   public String getKey();
}
