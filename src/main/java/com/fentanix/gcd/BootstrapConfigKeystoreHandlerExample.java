package com.fentanix.gcd;

/**
 * BootstrapConfigKeystoreHandlerExample - an example implementation of
 * BootstrapConfigKeystoreHandler interface.
 * 
 */
public class BootstrapConfigKeystoreHandlerExample implements BootstrapConfigKeystoreHandler {


   /**
    * {@inheritDoc}<br>
    * Note that the example discards all input.
    */
   @Override
   public void setKey(String rawKey) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getKey() {
      // Returns the same fixed key every time; whatever setKey received is ignored.
      return "examplekey123#";
   }

}
