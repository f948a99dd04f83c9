package com.fentanix.gcd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * Maps between a flat Properties file and BootstrapConfigProperties by reflection. Every public
 * static field named PROPERTY_x gives a file key, stored as "com.fentanix.gcd." plus its value. It
 * must have matching public static METHOD_x and DEFAULT_x fields, or load and store fail with code
 * 20.
 */
public class BootstrapConfigPropertiesFile
{
  /**
   * Field-name prefixes scanned by processFields. A new property needs all three fields, each with
   * the same suffix.
   */
  protected final static String FIELD_PROPERTY = "PROPERTY_";
  protected final static String FIELD_METHOD   = "METHOD_";
  protected final static String FIELD_DEFAULT  = "DEFAULT_";
  
  private final static String PREFIX = "com.fentanix.gcd.";

  public  final static String PROPERTY_APPSERVER          = "ApplicationServerUrl";
  public  final static String PROPERTY_CIPHER             = "CipherAlgorithm";
  public  final static String PROPERTY_CIPHER_PROVIDER    = "CipherProvider";
  public  final static String PROPERTY_CONNECTION         = "GCDConnection";
  public  final static String PROPERTY_DIGEST             = "DigestAlgorithm";
  public  final static String PROPERTY_DIGEST_PROVIDER    = "DigestProvider";
  public  final static String PROPERTY_DOMAIN             = "P8DomainName";
  public  final static String PROPERTY_EPASSWORD          = "EncryptedPassword";
  public  final static String PROPERTY_KEYSTORE_HANDLER   = "KeystoreHandler";
  public  final static String PROPERTY_KEY_LENGTH         = "CipherKeyLength";
  public  final static String PROPERTY_PASSWORD           = "Password";
  public  final static String PROPERTY_USERNAME           = "Username";
  public  final static String PROPERTY_PRODUCT_NAME       = "ProductName";
  public  final static String PROPERTY_PRODUCT_VERSION    = "ProductVersion";
  public  final static String PROPERTY_PRODUCT_GUID       = "ProductGuid";
  public  final static String PROPERTY_PRODUCT_INSTANCE   = "ProductInstance";
  public  final static String PROPERTY_DOMAIN_TYPE        = "DomainType";

  /**
   * A null method name means the accessor is named after the property itself, so "Username" gives
   * setUsername and getUsername. Otherwise the method name is used: PROPERTY_DIGEST
   * "DigestAlgorithm" goes through setMessageDigestAlgorithm and getMessageDigestAlgorithm.
   */
  public  final static String METHOD_APPSERVER          = null;
  public  final static String METHOD_CIPHER             = null;
  public  final static String METHOD_CIPHER_PROVIDER    = null;
  public  final static String METHOD_CONNECTION         = "Connection";
  public  final static String METHOD_DIGEST             = "MessageDigestAlgorithm";
  public  final static String METHOD_DIGEST_PROVIDER    = "MessageDigestProvider";
  public  final static String METHOD_DOMAIN             = "DomainName";
  public  final static String METHOD_EPASSWORD          = null;
  public  final static String METHOD_KEYSTORE_HANDLER   = null;
  public  final static String METHOD_KEY_LENGTH         = "KeyLength";
  public  final static String METHOD_PASSWORD           = null;
  public  final static String METHOD_USERNAME           = null;
  public  final static String METHOD_PRODUCT_NAME       = null;
  public  final static String METHOD_PRODUCT_VERSION    = null;
  public  final static String METHOD_PRODUCT_GUID       = null;
  public  final static String METHOD_PRODUCT_INSTANCE   = null;
  public  final static String METHOD_DOMAIN_TYPE        = "DomainType";

  /**
   * Defaults are kept as strings and parsed with new Integer when only an int setter exists. A
   * default for an int accessor must therefore be numeric, as "128" and "0" are.
   */
  public  final static String DEFAULT_APPSERVER         = null;
  public  final static String DEFAULT_CIPHER            = "AES";
  public  final static String DEFAULT_CIPHER_PROVIDER   = null;
  public  final static String DEFAULT_CONNECTION        = null;
  public  final static String DEFAULT_DIGEST            = "SHA";
  public  final static String DEFAULT_DIGEST_PROVIDER   = null;
  public  final static String DEFAULT_DOMAIN            = null;
  public  final static String DEFAULT_EPASSWORD         = null;
  public  final static String DEFAULT_KEYSTORE_HANDLER  = null;
  public  final static String DEFAULT_KEY_LENGTH        = "128";
  public  final static String DEFAULT_PASSWORD          = null;
  public  final static String DEFAULT_USERNAME          = null;
  public  final static String DEFAULT_PRODUCT_NAME      = null;
  public  final static String DEFAULT_PRODUCT_VERSION   = null;
  public  final static String DEFAULT_PRODUCT_GUID      = null;
  public  final static String DEFAULT_PRODUCT_INSTANCE  = null;
  public  final static String DEFAULT_DOMAIN_TYPE       = "0";

  // Bootstrap properties 
  public final static String SYSTEM_KEY 					= "GTESerialId";        // JVM Arg for storing the key
  /**
   * These are read once, when the class is loaded, and later changes to the system properties are
   * not seen. An empty value counts as unset. Each name is the prefix plus the file key, e.g.
   * "com.fentanix.gcd.Username".
   */
  public final static String SystemKey = getSystemProperty(PREFIX + SYSTEM_KEY);
  public final static String SYSTEM_BOOTSTRAP_USER 					= getSystemProperty(PREFIX + BootstrapConfigPropertiesFile.PROPERTY_USERNAME);											// Username value
  public final static String SYSTEM_BOOTSTRAP_PASSWORD 				= getSystemProperty(PREFIX + BootstrapConfigPropertiesFile.PROPERTY_PASSWORD);											// Password value
  public final static String SYSTEM_BOOTSTRAP_ENCRYPTED_PASSWORD 	= getSystemProperty(PREFIX + BootstrapConfigPropertiesFile.PROPERTY_EPASSWORD);											// Encrypted password 
  public final static String SYSTEM_BOOTSTRAP_GCD_CONNECTION 		= getSystemProperty(PREFIX + BootstrapConfigPropertiesFile.PROPERTY_CONNECTION);

  /**************************************************************************
  ** Private instance data
  **************************************************************************/

  private BootstrapConfigProperties bcprops;
  /**
   * Raw key from the String constructor. It is hashed in load() only after the file's settings
   * have been applied.
   */
  private String skey;
  /**
   * Filled by the reflective call to setEncryptedPassword while loading. It is decrypted only
   * after every field has been set.
   */
  private String epassword;
  /**
   * When false, getPassword hides the clear text whenever it can be encrypted, so store() writes
   * only EncryptedPassword.
   */
  private boolean forcetext;

  /**************************************************************************
  ** Construct with no key and default properties
  **************************************************************************/

  public BootstrapConfigPropertiesFile()
  {
    init();
  }

  /**************************************************************************
  ** Construct with key and default properties
  ** @param  key The bootstrap configuration property file decryption key
  **************************************************************************/

  public BootstrapConfigPropertiesFile(
                String key)
  {
    // The key is not hashed here. It takes effect only when load() runs, and it outranks a
    // keystore handler named in the file.
    init();
    this.skey = key;
  }

  /**************************************************************************
  ** Construct with key and default properties
  ** @param  key The bootstrap configuration property file decryption key
  **************************************************************************/

  public BootstrapConfigPropertiesFile(
                byte[] key)
  {
    // Unlike the String constructor, these bytes are set as a hex key without hashing. A failure
    // is printed and the object is left without a key. A later load() replaces this key if the
    // file names a keystore handler or GTESerialId is set.
    init();
    try
    {
      bcprops.setKey(
        BootstrapConfigCryptography.convertByteArrayToHexString(key));
    }
    catch (BootstrapConfigException ex)
    {
      ex.printStackTrace(System.out);
    }
  }

  /**************************************************************************
  ** Initialize
  **************************************************************************/

  private void init()
  {
    bcprops = new BootstrapConfigProperties();
  }

  /**************************************************************************
  ** Set the bootstrap properties
  ** @param bcprops Bootstrap properties
  ** @exception BootstrapConfigException if the properties are invalid
  **************************************************************************/

  public void setProperties(
                BootstrapConfigProperties bcprops)
     throws BootstrapConfigException
  {
    if (bcprops == null)
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_NULL_PROPERTIES_ARG);

    // Kept as a copy, so later changes by the caller do not reach this object. getProperties
    // copies the same way.
    this.bcprops = (BootstrapConfigProperties)bcprops.clone();
  }

  /**************************************************************************
  ** Get the bootstrap properties
  ** @return  Bootstrap properties
  **************************************************************************/

  public BootstrapConfigProperties getProperties()
  {
    return (BootstrapConfigProperties)bcprops.clone();
  }

  /**************************************************************************
  ** Set whether to force the writing of clear text passwords
  ** @param forcetext  true to force writing clear text passwords
  **************************************************************************/

  public void setForceText(
                boolean forcetext)
  {
    this.forcetext = forcetext;
  }

  /**************************************************************************
  ** Process a field
  ** @param target The target object to process.
  ** @param mname  The name of the method to use for the set.
  ** @param value  The value of the property
  ** @param argClass The class of the parameter to pass to the set method
  **   (or null to call a get method)
  ** @exception IllegalAccessException if the field is not accessible
  ** @exception InvocationTargetException if set() throws an exception
  ** @exception NoSuchMethodException a suitable set method isn't found
  **************************************************************************/

  private Object processField(
                Object target,
                String mname,
                Object value,
                Class argClass)
     throws      IllegalAccessException,
                 InvocationTargetException,
                 NoSuchMethodException
  {
    Object[] args;
    Method   m;

    // Integer.TYPE is passed for int setters, so getMethod matches a parameter of primitive int,
    // not Integer.
    if (argClass != null)
    {
      args = new Object[] { value };
      m = target.getClass().getMethod(mname, new Class[] { argClass });
    }
    else
    {
      args = null;
      // getMethod sees only public methods, including inherited ones.
      m = target.getClass().getMethod(mname, null);
    }

    return m.invoke(target, args);
  }

  /**************************************************************************
  ** Process a field
  ** @param mname  The name of the method to use for the set.
  ** @param value  The value of the property
  ** @param argClass The class of the parameter to pass to the set method
  **   (or null to call a get method)
  ** @exception IllegalAccessException if the field is not accessible
  ** @exception InvocationTargetException if set() throws an exception
  ** @exception NoSuchMethodException a suitable set method isn't found
  **************************************************************************/

  private Object processField(
                String mname,
                Object value,
                Class argClass)
     throws      IllegalAccessException,
                 InvocationTargetException,
                 NoSuchMethodException
  {
    // Methods on this class shadow those of the same name on the properties object. This is how
    // get/setEncryptedPassword and getPassword reach the file-specific logic. Only a missing
    // method falls through; an exception thrown by a found method does not.
    try
    {
      // We first look in the file class
      return processField(this, mname, value, argClass);
    }
    catch (NoSuchMethodException ex1)
    {
      // Then look in the properties class
      return processField(bcprops, mname, value, argClass);
    }
  }

  /**************************************************************************
  ** Process a field for decoding
  ** @param props     The properties file properties
  ** @param property  The name of the property
  ** @param mname     The name of the method to use for the set.
  ** @param def       The default value for the property
  ** @exception IllegalAccessException if the field is not accessible
  ** @exception InvocationTargetException if set() throws an exception
  ** @exception BootstrapConfigException if the set or get field fails
  **************************************************************************/
  
  public void processSet(
                Properties props,
                String property,
                String mname,
                String def)
     throws      IllegalAccessException,
                 InvocationTargetException,
                 BootstrapConfigException
  {
    Object result;
    String gname;
    
    // Assumes mname starts with a three-letter prefix, so "setKeyLength" gives "getKeyLength".
    gname = "get" + mname.substring(3);
    try
    {
      result = processField(gname, null, null);
    }
    catch (NoSuchMethodException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_METHOD_NOT_FOUND, gname);
    }
    
    // The value already held outranks the static default, so a value set before load() survives
    // when the file lacks the key. An Integer of 0 counts as unset: with a held key length of 0,
    // the fallback stays "128".
    if (result != null)
    {
      if (result instanceof String)
        def = (String)result;
      else
      if (result instanceof Integer)
      {
        int i = ((Integer)result).intValue();

        if (i != 0)
          def = String.valueOf(i);
      }
    }
    
    // A key that is present with an empty value is passed on as the empty string, not replaced by
    // the default.
    String prop = props.containsKey(property) ? props.getProperty(property) : def;

    try
    {
      // First we try to treat the property as a string
      processField(mname, prop, String.class);
      // Consumed keys are removed from props only after a successful set.
      props.remove(property);
    }
    catch (NoSuchMethodException ex1)
    {
      try
      {
        // A null or non-numeric value throws NumberFormatException here. Since processSet is
        // itself invoked reflectively, processFields reports it as code 27.
        processField(mname, new Integer(prop), Integer.TYPE);
        props.remove(property);
      }
      catch (NoSuchMethodException ex2)
      {
        // Some other type
        throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_METHOD_NOT_FOUND, mname);
      }
    }
  }

  /**************************************************************************
  ** Process a field for encoding
  ** @param props     The properties file properties
  ** @param property  The name of the property
  ** @param mname     The name of the method to use.
  ** @param def       The default value for the property
  ** @exception IllegalAccessException if the field is not accessible
  ** @exception InvocationTargetException if the get method throws an exception
  ** @exception BootstrapConfigException if the field fails
  **************************************************************************/

  public void processGet(
                Properties props,
                String property,
                String mname,
                String def)
     throws      IllegalAccessException,
                 InvocationTargetException,
                 BootstrapConfigException
  {
    Object result;
    String value;

    try
    {
      result = processField(mname, null, null);
    }
    catch (NoSuchMethodException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_METHOD_NOT_FOUND, mname);
    }


    // A null value removes the key, so store() omits properties that are unset.
    if (result == null)
    {
      value = null;
    }
    else if (result instanceof String)
    {
      value = (String)result;
    }
    else if (result instanceof Integer)
    {
      value = result.toString();
    }
    else
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_UNEXPECTED_RETURN_TYPE, result.getClass().getName());
    }

    if (value != null)
      props.setProperty(property, value);
    else
      props.remove(property);
  }
  /**************************************************************************
  ** Process the fields
  ** @param props The properties file properties
  ** @param methodPrefix The prefix for the name of the method used to get the
  **   actually bootstrap property value e.g. "get" or "set" 
  ** @param processMethod The name of the the method used to process the property
  **   e.g. "processGet" or "processSet"
  ** @exception BootstrapConfigException if the field fails
  **************************************************************************/

  private void processFields(
                Properties props,
                String methodPrefix,
                String processMethod)
     throws     BootstrapConfigException
  {
    try
    {
      int i;
      // getFields returns public fields, including a subclass's, in no guaranteed order. No setter
      // may therefore depend on another property having been set first.
      Field[] f = this.getClass().getFields();
      Method m;
      Object[] args;
      String base;
      String name;
      String property;
      String mname;
      String def;

      for (i = 0; i < f.length; i++)
      {
        // Check if this field is one we are interested in
        if (f[i].getName().startsWith(FIELD_PROPERTY))
        {
          // Truncate the field name to get the base name
          base = f[i].getName().substring(FIELD_PROPERTY.length());

          // The fields are static, so get(null) needs no instance.
          property = (String)f[i].get(null);
          name     = (String)getClass().getField(FIELD_METHOD  + base).get(null);
          def      = (String)getClass().getField(FIELD_DEFAULT + base).get(null);

          mname    = methodPrefix + (name == null ? property : name);

          // Process the method
          args = new Object[] { props, PREFIX + property, mname, def };
          // Because this call is reflective, any exception from processSet or processGet,
          // including a BootstrapConfigException, arrives wrapped and is reported as code 27.
          m = getClass().getMethod(processMethod, new Class[] { Properties.class, String.class, String.class, String.class });
          m.invoke(this, args);
        }
      }
    }
    catch (IllegalAccessException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_ILLEGAL_ACCESS, ex);
    }
    catch (NoSuchFieldException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_FIELD_NOT_FOUND, ex);
    }
    catch (NoSuchMethodException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_METHOD_NOT_FOUND, processMethod);
    }
    catch (InvocationTargetException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_INVOCATION_TARGET, ex);
    }
  }

  /**************************************************************************
  ** Load the bootstrap properties from the specified stream
  ** @param is Input stream from the properties file
  ** @exception BootstrapConfigException if the properties are invalid
  **************************************************************************/

  public void load(
                InputStream is)
     throws     BootstrapConfigException
  {
    // A null stream leaves props empty, so every property takes its held value or its default.
    Properties props = new Properties();

    try
    {
      if (is != null)
      {
        props.load(is);
      }
    }
    catch (IOException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_IO_READ_EXCEPTION, ex);
    }
    catch (IllegalArgumentException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_PROPS_INVALID, ex);
    }

    // Must run first: the key hashing and decryption below use the cipher, digest, key length and
    // keystore handler read from the file.
    processFields(props, "set", "processSet");

    // If we specified a key, this overrides any key stored in the file

    if (skey != null)
    {
      // The key is hashed with the cryptography settings just loaded.
      BootstrapConfigCryptography crypt =
        new BootstrapConfigCryptography(bcprops);
      bcprops.setKey(crypt.hashKey(skey));
    }

    // Otherwise, try and create a keystore handler using the specified name
    else if (bcprops.getKeystoreHandler() != null)
    {
      BootstrapConfigKeystoreHandler ksh;

      // A null handler instance leaves the key unchanged.
      if ((ksh = bcprops.createKeystoreHandlerInstance()) != null)
      {
        BootstrapConfigCryptography crypt =
          new BootstrapConfigCryptography(bcprops);
        bcprops.setKey(crypt.hashKey(ksh.getKey()));
      }
    }
    
    // Decrypt the encrypted password from the file unless a system key is given

    if (epassword != null &&
        epassword.length() > 0
    && SystemKey  == null
    )
    {
      // Skipped when GTESerialId is set, because that key is applied further down and replaces the
      // one used here; the password is decrypted there.
      BootstrapConfigCryptography crypt =
        new BootstrapConfigCryptography(bcprops);
      bcprops.setPassword(crypt.decrypt(epassword));
    }

    // Check for system properties specified on the command line

	
	String bootstrapJVMArgsMessage = "";

	// JVM arguments are applied after the file, so they win over its values.
	if (SYSTEM_BOOTSTRAP_USER != null){
			bootstrapJVMArgsMessage += "\n Username=" + SYSTEM_BOOTSTRAP_USER;
			bcprops.setUsername(SYSTEM_BOOTSTRAP_USER);
	}
	if (SYSTEM_BOOTSTRAP_PASSWORD != null)
	{
			// Only the fact is logged, not the password.
			bootstrapJVMArgsMessage += "\n Password(from JVM ARG) ";
			bcprops.setPassword(SYSTEM_BOOTSTRAP_PASSWORD);
	}
	// Handled after the clear-text JVM password, so the decrypted one wins when both are given.
	if (SYSTEM_BOOTSTRAP_ENCRYPTED_PASSWORD != null && SystemKey == null)
	{
			BootstrapConfigCryptography crypt =
					new BootstrapConfigCryptography(bcprops);
			String decryptPassword = crypt.decrypt(SYSTEM_BOOTSTRAP_ENCRYPTED_PASSWORD);
			bootstrapJVMArgsMessage += "\n Encrypted password found and no GTESerialId Setting the Decrypted Password ";
			System.out.println(" Encrypted password found and no GTESerialId Setting the Decrypted Password");
			bcprops.setPassword(decryptPassword);

	}
	if (SystemKey != null) // this overrides any other settings
	{
			// Unlike the String constructor key, this one is converted to hex but not hashed.
			byte[] keyData = BootstrapConfigCryptography.convertSystemKeyToByteArray(SystemKey);
			String key = BootstrapConfigCryptography.convertByteArrayToHexString(keyData);
			bootstrapJVMArgsMessage += "\n Setting the properties key from GTESerialId";
			bcprops.setKey(key);
			// The encrypted JVM argument wins, then a clear JVM password, then the file's, as without this key.
			String encrypted = SYSTEM_BOOTSTRAP_ENCRYPTED_PASSWORD != null ? SYSTEM_BOOTSTRAP_ENCRYPTED_PASSWORD
					: SYSTEM_BOOTSTRAP_PASSWORD == null ? epassword : null;
			if (encrypted != null && encrypted.length() > 0)
					bcprops.setPassword(new BootstrapConfigCryptography(bcprops).decrypt(encrypted));
	}
	if (SYSTEM_BOOTSTRAP_GCD_CONNECTION != null){
			bootstrapJVMArgsMessage += "\n GCDConnection=" + SYSTEM_BOOTSTRAP_GCD_CONNECTION;
			bcprops.setConnection(SYSTEM_BOOTSTRAP_GCD_CONNECTION);
	}
	
	// One console line lists every JVM argument that was applied.
	if (!bootstrapJVMArgsMessage.equals("")){
			System.out.println("Setting the following bootstrap Properties from JVM Arguments" + bootstrapJVMArgsMessage);
	}

    // Reset indication of property changes.
    bcprops.resetChanged();
  }

  /**************************************************************************
  ** Store the bootstrap properties to the specified stream
  ** @param os Output stream to the properties file
  ** @exception BootstrapConfigException if the properties cannot be stored.
  **************************************************************************/

  public void store(
                OutputStream os)
     throws     BootstrapConfigException
  {
    // Built fresh, so keys in the loaded file that match no PROPERTY_ field are not written back.
    Properties props = new Properties();

    processFields(props, "get", "processGet");

    try
    {
      // The stream is not closed here. A null stream gives a NullPointerException, reported as
      // code 50.
      props.store(os, null);
    }
    catch (IOException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_IO_WRITE_EXCEPTION, ex);
    }
    catch (ClassCastException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_BAD_PROPERTIES, ex);
    }
    catch (NullPointerException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_NULL_OUTPUT_STREAM, ex);
    }
  }

  /**************************************************************************
  ** Get the clear text password
  ** @return The clear text password
  **************************************************************************/

  public String getPassword()
  {
    // Returning null here makes processGet drop the Password key. The clear text is therefore
    // stored only when encryption fails or forcetext is set.
    if (getEncryptedPassword() != null && !forcetext)
      return null;

    return bcprops.getPassword();
  }

  /**************************************************************************
  ** Set the encrypted password
  ** @param password The password
  **************************************************************************/
	
  public void setEncryptedPassword(
                String password)
  {
    // Only recorded here; decryption happens in load().
    epassword = password;
  }

  /**************************************************************************
  ** Get the encrypted password
  ** @return The encrypted representation of the password
  **************************************************************************/

  public String getEncryptedPassword()
  {
    String result;

    BootstrapConfigCryptography crypt =
      new BootstrapConfigCryptography(bcprops);

    try
    {
      // Any failure, such as no key or no password, yields null instead of an exception.
      result = crypt.encrypt(bcprops.getPassword());
    }
    catch (Exception ex)
    {
      result = null;
    }

    return result;
  }

  /**
   * Returns the system property with the given propertyName. If the property is not defined,
   * empty or cannot be read, null is returned.
   * 
   * @param propertyName
   * @return the property value or null
   */
  private static final String getSystemProperty(final String propertyName) {
    // doPrivileged lets the read run with this class's own permissions when a security manager is
    // active.
    PrivilegedAction paProp = new PrivilegedAction() {
      public Object run() {
        return System.getProperty(propertyName);
      }
    };
    try {
      String sysProp = (String) AccessController.doPrivileged(paProp);
      if (sysProp != null && sysProp.length() > 0) {
        return sysProp;
      }
    } catch (SecurityException e) {
      // Treat an unreadable property as not set
    }
    return null;
  }

}
