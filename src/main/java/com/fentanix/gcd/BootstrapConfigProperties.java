/*
 * Holds bootstrap settings: connection names, domain, server URL, credentials, digest and cipher
 * choices, key material and product identity. Its fluent setters validate their input and record,
 * through null-aware comparison, whether any value changed and whether a value affecting
 * encryption changed; resetChanged clears both flags, and clone hands back a copy with them
 * cleared. A combined "jndiname=...;jndinamexa=..." string is parsed into the two connection names
 * and rebuilt from them. toString, equals and hashCode all work by reflection over the public
 * no-argument get methods of the runtime class, so adding such a getter changes all three.
 */
package com.fentanix.gcd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class BootstrapConfigProperties implements Cloneable {

   
   /**
    * Total key length must be at least 40 bits (5 ASCII characters).
    */
   public static final int MINIMUM_KEY_LENGTH = 40;
   /**
    * Upper bound in bits, checked together with MINIMUM_KEY_LENGTH by validateKeyLength, so 256
    * bits means at most 32 key bytes.
    */
   public static final int MAXIMUM_KEY_LENGTH = 256;
   
   /**
    * Entry names looked up, ignoring case, in the connection string parsed by setConnection and
    * written back by getConnection.
    */
   private static final String JNDINAME = "jndiname";
   private static final String JNDINAMEXA = "jndinamexa";
   
   // standard user properties
   private String jndiname;
   private String jndinamexa;
   private String domain;
   private String appserver;
   private String username;
   private String password;
   
   // advanced properties
   private String digest;
   private String dprovider;
   private String cipher;
   private String cprovider;
   /**
    * Hex-encoded master key; getKey prefers it over one derived from skey.
    */
   private String key;
   private String kshandler;
   
   /**
    * Raw key text that getKey hashes whenever key is null.
    */
   private String skey;
   private String productName;
   private String productVersion;
   private String productGuid;
   private String productInstance;
   
   /**
    * Length in bits, accepted only through setKeyLength; it stays 0 until that is called, and
    * setRandomRawKey reads it.
    */
   private int keylength;
   private int domainType;
   
   /**
    * Both flags are only ever ORed to true by setters and are cleared together by resetChanged, so
    * they report any change since the last reset.
    */
   private boolean changed;    // updated by setField
   private boolean cryptChanged;
   
   public BootstrapConfigProperties() {
      resetChanged();
   }
   
   public boolean isChanged() {
      return changed;
   }
   
   public boolean isCryptChanged() {
      return cryptChanged;
   }
   
   protected void resetChanged() {
      changed = false;
      cryptChanged = false;
   }
   
   /**
    * Null-aware inequality: two nulls are equal, one null differs, otherwise String.equals
    * decides.
    */
   private boolean different(String s1, String s2) {
      if (s1 == null && s2 == null) {
         return false;
      } else if (s1 == null || s2 == null) {
         return true;
      } else {
         return !s1.equals(s2);
      }
   }
   
   /**
    * Returns newValue so a setter can compare and assign in one statement; setting a field to its
    * current value leaves the flag as it was.
    */
   private String setField(String oldValue, String newValue) {
      changed |= different(oldValue, newValue);
      return newValue;
   }
   
   /**
    * An encryption-related change raises both flags, since setField sets changed as well.
    */
   private String setCryptField(String oldValue, String newValue) {
      setField(oldValue, newValue);
      cryptChanged |= different(oldValue, newValue);
      return newValue;
   }
   
   /**
    * Verifies that a connection name string does not contain a "=" or a ";".
    * @param name the connection name
    * @throws BootstrapConfigException
    */
   private void validateConnectionName(String name) throws BootstrapConfigException {
      if (name == null) {
         return;
      }
      // Rejects any name containing ";" or "=", because either would break the connection string
      // that getConnection builds.
      if (name.matches(".*?[;=].*?")) {
         throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_BAD_CONNECTION_NAME, name);
      }
   }
   
   public BootstrapConfigProperties setConnectionName(String jndiname) throws BootstrapConfigException {
      validateConnectionName(jndiname);
      this.jndiname = setField(this.jndiname, jndiname);
      return this;
   }
   
   public String getConnectionName() {
      return jndiname;
   }
   
   public BootstrapConfigProperties setXAConnectionName(String jndinamexa) throws BootstrapConfigException {
      validateConnectionName(jndinamexa);
      this.jndinamexa = setField(this.jndinamexa, jndinamexa);
      return this;
   }
   
   public String getXAConnectionName() {
      return jndinamexa;
   }
   
   /**
    * Splits the string on ";" and each entry on "=", then returns the trimmed right side of the
    * first entry whose trimmed left side matches. For "jndiname = A ; jndinamexa=B" and
    * "jndinamexa" this yields "B". An entry with no "=" makes assign[1] throw, and every exception
    * here, including the not-found one, is rethrown as CONNECTION_PARSING_ERROR with the original
    * as its cause.
    */
   private String getDatasourceName(String con, String name) throws BootstrapConfigException {
      String result = null;
      try {
         String[] jndi = con.split(";");
         for (int i = 0; i < jndi.length; ++i) {
            String[] assign = jndi[i].split("=");
            String left = assign[0].trim();
            String right = assign[1].trim();
            if (left.equalsIgnoreCase(name)) {
               result = right;
               break;
            }
         }
         if (result == null) {
            throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_CONNECTION_NAME_NOT_FOUND, name);
         }
         return result;
      } catch (Exception ex) {
         throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_CONNECTION_PARSING_ERROR, ex);
      }
   }
   
   /**
    * Null clears both names; otherwise both entries must be present, and each result still passes
    * the setters' ";"/"=" check.
    */
   public BootstrapConfigProperties setConnection(String con) throws BootstrapConfigException {
      if (con == null) {
         setConnectionName(null);
         setXAConnectionName(null);
      } else {
         setConnectionName(getDatasourceName(con, JNDINAME));
         setXAConnectionName(getDatasourceName(con, JNDINAMEXA));
      }
      return this;
   }
   
   /**
    * A name that is null shows up as the text "null", for example "jndiname=A;jndinamexa=null".
    */
   public String getConnection() {
      return JNDINAME + "=" + getConnectionName() + ";" + JNDINAMEXA + "=" + getXAConnectionName();
   }
   
   public BootstrapConfigProperties setDomainName(String domain) {
      this.domain = setField(this.domain, domain);
      return this;
   }
   
   public String getDomainName() {
      return domain;
   }
   
   public BootstrapConfigProperties setApplicationServerUrl(String appserver) {
      this.appserver = setField(this.appserver, appserver);
      return this;
   }
   
   public String getApplicationServerUrl() {
      return this.appserver;
   }
   
   public BootstrapConfigProperties setUsername(String username) {
      this.username = setField(this.username,username);
      return this;
   }
   
   public String getUsername() {
      return username;
   }
   
   public BootstrapConfigProperties setPassword(String password) {
      this.password = setField(this.password,password);
      return this;
   }
   
   public String getPassword() {
      return password;
   }
   
   public BootstrapConfigProperties setMessageDigestAlgorithm(String digest) {
      this.digest = setCryptField(this.digest,digest);
      return this;
   }
   
   public String getMessageDigestAlgorithm() {
      return digest;
   }
   
   public BootstrapConfigProperties setMessageDigestProvider(String dprovider) {
      this.dprovider = setField(this.dprovider,dprovider);
      return this;
   }
   
   public String getMessageDigestProvider() {
      return dprovider;
   }
   
   public BootstrapConfigProperties setCipherAlgorithm(String cipher) {
      this.cipher = setCryptField(this.cipher,cipher);
      return this;
   }
   
   public String getCipherAlgorithm() {
      return cipher;
   }
   
   public BootstrapConfigProperties setCipherProvider(String cprovider) {
      this.cprovider = setField(this.cprovider,cprovider);
      return this;
   }
   
   public String getCipherProvider() {
      return cprovider;
   }
   
   public BootstrapConfigProperties setKey(String key) throws BootstrapConfigException {
      // The conversion runs only to validate the hex text and its result is discarded, so a throw
      // leaves the stored key untouched.
      BootstrapConfigCryptography.convertHexStringToByteArray(key); // validate
      this.key = setCryptField(this.key,key);
      return this;
   }
   
   /**
    * The length is eight times the decoded byte count: 16 bytes give 128 bits and pass, 4 bytes
    * give 32 and throw KEY_TOO_SHORT. A product of 8 is always a multiple of 8, so the multiple
    * check never fires here.
    */
   public int getMasterKeyLength() throws BootstrapConfigException {
      byte[] keyBytes = BootstrapConfigCryptography.convertHexStringToByteArray(getKey());

      if (keyBytes == null) {
         throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_KEY_NOT_SET);
      }
      int keyLen= 8 * keyBytes.length;
      validateKeyLength(keyLen);
      return keyLen;

   }
   
   /**
    * A stored key wins; otherwise a fresh hash of skey is computed on every call.
    */
   protected String getKey() throws BootstrapConfigException {
      if (this.key != null) {
         return key;
      } else if (skey != null) {
         return new BootstrapConfigCryptography(this).hashKey(skey);
      } else {
         return null;
      }
   }
   
   /**
    * Keeps the raw text and stores its hash, built through a BootstrapConfigCryptography made from
    * this instance; both fields are assigned directly, so the change flags stay as they are.
    */
   public BootstrapConfigProperties setRawKey(String skey) throws BootstrapConfigException {
      this.skey = skey;
      this.key = new BootstrapConfigCryptography(this).hashKey(skey);
      return this;
   }
   
   /**
    * Uses the current keylength and cipher, so those need to be set before this call.
    */
   public BootstrapConfigProperties setRandomRawKey() throws BootstrapConfigException {
      this.key = BootstrapConfigCryptography.getRandomRawKey(keylength, cipher);
      return this;
   }
   
   /**
    * Checks run in order: below 40, above 256, then not a whole number of bytes. For example 44
    * passes the first two and fails 44 % 8 = 4, while 264 fails as too long.
    */
   private void validateKeyLength(int len) throws BootstrapConfigException {
      if (len < MINIMUM_KEY_LENGTH) {
         throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_KEY_TOO_SHORT, String.valueOf(MINIMUM_KEY_LENGTH));
      } else if (len > MAXIMUM_KEY_LENGTH) {
         throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_KEY_TOO_LONG, String.valueOf(MAXIMUM_KEY_LENGTH));
      } else if (len % 8 != 0) {
         throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_KEY_WRONG_MULTIPLE);
      } else {
         return;
      }
   }
   
   private void validateDomainType(int type) throws BootstrapConfigException {
      // only domain types 0 and 1 are accepted
      if (type == 0 || type == 1) {
         return;
      } else {
         throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_INVALID_DOMAIN_TYPE, String.valueOf(type));
      }
   }
   
   /**
    * Validation comes before assignment, so a rejected length leaves the old value and the flags
    * unchanged; a real change raises both flags.
    */
   public BootstrapConfigProperties setKeyLength(int keylength) throws BootstrapConfigException {
      validateKeyLength(keylength);
      if (this.keylength != keylength) {
         changed = true;
         cryptChanged = true;
      }
      this.keylength = keylength;
      return this;
   }
   
   public int getKeyLength() {
      return keylength;
   }
   
   /**
    * Assigned directly, so changing the handler does not raise either change flag.
    */
   public BootstrapConfigProperties setKeystoreHandler(String kshandler) {
      this.kshandler = kshandler;
      return this;
   }
   
   public String getKeystoreHandler() {
      return kshandler;
   }
   
   public BootstrapConfigProperties setProductName(String productName) {
      this.productName = setField(this.productName,productName);
      return this;
   }
   
   public String getProductName() {
      return productName;
   }
   
   public BootstrapConfigProperties setProductVersion(String productVersion) {
      this.productVersion = setField(this.productVersion,productVersion);
      return this;
   }
   
   public String getProductVersion() {
      return productVersion;
   }
   
   public BootstrapConfigProperties setProductGuid(String productGuid) {
      this.productGuid = setField(this.productGuid,productGuid);
      return this;
   }
   
   public String getProductGuid() {
      return productGuid;
   }
   
   public BootstrapConfigProperties setProductInstance(String productInstance) {
      this.productInstance = setField(this.productInstance,productInstance);
      return this;
   }
   
   public String getProductInstance() {
      return productInstance;
   }
   
   /**
    * A new domain type raises changed but not cryptChanged.
    */
   public BootstrapConfigProperties setDomainType(int domainType) throws BootstrapConfigException {
      validateDomainType(domainType);
      if (this.domainType != domainType) {
         changed = true;
      }
      this.domainType = domainType;
      return this;
   }
   
   public int getDomainType() {
      return domainType;
   }
 
   /**
    * Instantiates the named class through its no-argument constructor. A missing name, an unknown
    * class, or a class that fails to instantiate or cast gives null after a console message, so
    * callers have to handle null.
    */
   public BootstrapConfigKeystoreHandler createKeystoreHandlerInstance() throws BootstrapConfigException {
      if (kshandler == null) {
         return null;
      }
      try {
         return (BootstrapConfigKeystoreHandler)Class.forName(kshandler).newInstance();
      } catch (ClassNotFoundException ex) {
         System.out.println("Keystore handler class not found (" + kshandler + "), using default instead");
      } catch (Exception ex) {
         System.out.println("Keystore handler class invalid (" + kshandler + "), using default instead");
      }
      return null;
   }
   
   /**
    * If the property has standard getter/setter semantics as detected by the
    * method naming convention "get<Name>" where Name is the property name, the
    * get method reference is added to the list.
    * 
    * @return a list of "get" methods
    */
   private Iterator methodList() {
      ArrayList list = new ArrayList();
      // getDeclaredMethods returns methods in no particular order, so the order of toString lines
      // is not fixed.
      Method[] methods = getClass().getDeclaredMethods();
      for (int i = 0; i < methods.length; ++i) {
         String name = methods[i].getName();
         if (name.startsWith("get")) {
            Method method = null;
            try {
               // getMethod with no parameter types finds only public no-argument methods, so the
               // protected getKey and the private two-argument getDatasourceName are skipped
               // through NoSuchMethodException.
               method = getClass().getMethod(name, null);
            } catch (NoSuchMethodException ex) {
               continue;
            }
            list.add(method);
         }
      }
      return list.iterator();  
   }
   
   /**
    * Calls a getter, giving null when it throws, as getMasterKeyLength does while no key is set.
    */
   private Object valueOf(Method method, Object obj) throws IllegalAccessException {
      try {
         // Only exceptions thrown by the getter itself become null; IllegalAccessException still
         // reaches the caller.
         return method.invoke(obj, null);
      } catch (InvocationTargetException ex) {
         return null;
      }
   }
   
   /**
    * Each line is the getter name without "get", then the value, for example "ConnectionName - A";
    * a getter that throws prints the exception text in place of its value.
    */
   public String toString() {
      StringBuffer sb = new StringBuffer();
      Iterator iter = methodList();
      while (iter.hasNext()) {
         Method method = (Method)iter.next();
         String name = method.getName();
         sb.append(name.substring(3));
         sb.append(" - ");
         try {
            sb.append(method.invoke(this, null));
         } catch (Exception ex) {
            sb.append("??? Unable to retrieve value ??? - " + ex.toString());
         }
         sb.append("\n");
      }
      return sb.toString();
   }
   
   /**
    * Strings and nulls are compared with different, and boxed ints by value. A null on one side
    * against an int, or any other return type (reported as BAD_RETURN_TYPE), ends in a caught
    * exception, a printed stack trace and false.
    */
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      if (!(obj instanceof BootstrapConfigProperties)) {
         return false;
      }
      BootstrapConfigProperties other = (BootstrapConfigProperties)obj;
      Iterator iter = methodList();
      while (iter.hasNext()) {
         Method method = (Method)iter.next();
         try {
            Object v1 = valueOf(method, this);
            Object v2 = valueOf(method, other);
            // getMasterKeyLength gives null through valueOf while no key is set, so a key present
            // on only one side lands in this branch or the one below and fails.
            if (v1 instanceof String || v1 == null) {
               if (different((String)v1,(String)v2)) {
                  return false;
               }
            } else if (v1 instanceof Integer) {
               if (((Integer)v1).intValue() != ((Integer)v2).intValue()) {
                  return false;
               }
            } else {
               throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_BAD_RETURN_TYPE, v1.getClass().getName());
            }
         } catch (Exception ex) {
            ex.printStackTrace(System.out);
            return false;
         }
      }
      return true;
   }
   
   /**
    * Sums the hash codes of all non-null getter values in a long, so the hash covers the same
    * getters as equals.
    */
   public int hashCode() {
      long acc = 0;
      Iterator iter = methodList();
      while (iter.hasNext()) {
         Method method = (Method)iter.next();
         try {
            Object value = valueOf(method, this);
            if (value != null) {
               acc+= value.hashCode();
            }
         } catch (Exception ex) {
            ex.printStackTrace(System.out);
            return 0;
         }
      }
      // Java's remainder keeps the sign, so a negative sum such as -5 returns -5.
      return (int)(acc % Integer.MAX_VALUE);
   }
   
   /**
    * Object.clone makes a field-by-field copy, so both objects share the same String values, which
    * are immutable.
    */
   public Object clone() {
      BootstrapConfigProperties other = null;
      try {
         other = (BootstrapConfigProperties)super.clone();
      } catch (CloneNotSupportedException ex) {
         // cannot happen, the class implements Cloneable
      }
      // The copy starts with both change flags cleared whatever the state of the original.
      other.resetChanged();
      return other;
   }
}
