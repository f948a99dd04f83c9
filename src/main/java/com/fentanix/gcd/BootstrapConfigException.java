package com.fentanix.gcd;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * BootstrapConfigException - an exception class for the product
 * 
 */
public class BootstrapConfigException extends Exception {

   /** the name of the resource file used for exception message lookup */
   public final static String MESSAGES = "messages";
   
   /*
    * These numbers will parallel entries in the accompanying properties file.
    * The message key is the name of the constant holding the code.
    */
   public final static int BSCONFIG_BAD_CIPHER_ALGORITHM = 1;
   public final static int BSCONFIG_BAD_CIPHER_PROVIDER = 2;
   public final static int BSCONFIG_BAD_CONNECTION_NAME = 3;
   public final static int BSCONFIG_BAD_DIGEST_ALGORITHM = 4;
   public final static int BSCONFIG_BAD_DIGEST_PROVIDER = 5;
   public final static int BSCONFIG_BAD_PROPERTIES = 6;
   public final static int BSCONFIG_BAD_RETURN_TYPE = 7;
   public final static int BSCONFIG_BOX_UNZIP = 8;
   public final static int BSCONFIG_CANT_DELETE_OLD_EAR = 9;
   public final static int BSCONFIG_CANT_MOVE_NEW_EAR = 10;
   public final static int BSCONFIG_CANT_MOVE_OLD_EAR = 11;
   public final static int BSCONFIG_COMMAND_PARSE_EXCEPTION = 12;
   public final static int BSCONFIG_CONNECTION_NAME_NOT_FOUND = 13;
   public final static int BSCONFIG_CONNECTION_PARSING_ERROR = 14;
   public final static int BSCONFIG_DISPLAY_FAILED = 15;
   public final static int BSCONFIG_DOMAINTYPE_NOT_NUMERIC = 16;
   public final static int BSCONFIG_EAR_MALFORMED = 17;
   public final static int BSCONFIG_EAR_NOT_FOUND = 18;
   public final static int BSCONFIG_EAR_TYPEUNKNOWN = 19;
   public final static int BSCONFIG_FIELD_NOT_FOUND = 20;
   public final static int BSCONFIG_FILES_NOT_EQUAL = 21;
   public final static int BSCONFIG_FIPS140_WARNING = 22;
   public final static int BSCONFIG_ILLEGAL_ACCESS = 23;
   public final static int BSCONFIG_INVALID_DOMAIN_TYPE = 24;
   public final static int BSCONFIG_INVALID_KEYSTORE_HANDLER = 25;
   public final static int BSCONFIG_INVALID_OPTION_CODE = 26;
   public final static int BSCONFIG_INVOCATION_TARGET = 27;
   public final static int BSCONFIG_IO_READ_EXCEPTION = 28;
   public final static int BSCONFIG_IO_WRITE_EXCEPTION = 29;
   public final static int BSCONFIG_KEYLENGTH_NOT_NUMERIC = 30;
   public final static int BSCONFIG_KEYSTORE_HANDLER_NOT_FOUND = 31;
   public final static int BSCONFIG_KEY_CORRUPT = 32;
   public final static int BSCONFIG_KEY_ENCODE_FAILED = 33;
   public final static int BSCONFIG_KEY_NOT_SET = 34;
   public final static int BSCONFIG_KEY_TOO_LONG = 35;
   public final static int BSCONFIG_KEY_TOO_SHORT = 36;
   public final static int BSCONFIG_KEY_WRONG_MULTIPLE = 37;
   public final static int BSCONFIG_MD_ALGORITHM_MISSING = 38;
   public final static int BSCONFIG_METHOD_NOT_FOUND = 39;
   public final static int BSCONFIG_MISSING_ARGUMENT = 40;
   public final static int BSCONFIG_MISSING_EAR_OPTION = 41;
   public final static int BSCONFIG_MISSING_KEY = 42;
   public final static int BSCONFIG_MISSING_MESSAGE = 43;
   public final static int BSCONFIG_MISSING_OPTION = 44;
   public final static int BSCONFIG_NO_CHANGE = 45;
   public final static int BSCONFIG_NULL_EAR_PATH = 46;
   public final static int BSCONFIG_NULL_FILE_OBJECT = 47;
   public final static int BSCONFIG_NULL_JAR_OBJECT = 48;
   public final static int BSCONFIG_NULL_MESSAGE_KEY = 49;
   public final static int BSCONFIG_NULL_OUTPUT_STREAM = 50;
   public final static int BSCONFIG_NULL_PROPERTIES_ARG = 51;
   public final static int BSCONFIG_PASSWORD_MAX_NUMERIC = 52;
   public final static int BSCONFIG_PASSWORD_MIN_NUMERIC = 53;
   public final static int BSCONFIG_PASSWORD_MIN_SPECIAL = 54;
   public final static int BSCONFIG_PASSWORD_TOO_SHORT = 55;
   public final static int BSCONFIG_PASSWORD_WHITESPACE = 56;
   public final static int BSCONFIG_PROPERTY_SET_FAILED = 57;
   public final static int BSCONFIG_PROPS_INVALID = 58;
   public final static int BSCONFIG_PROPS_JAR_INVALID = 59;
   public final static int BSCONFIG_PROPS_WAR_INVALID = 60;
   public final static int BSCONFIG_RESET = 61;
   public final static int BSCONFIG_RESET_FORCE = 62;
   public final static int BSCONFIG_SUCCESS = 63;
   public final static int BSCONFIG_TEST_MESSAGE_1 = 64;
   public final static int BSCONFIG_TRANSLATE_EXCEPTION = 65;
   public final static int BSCONFIG_UNEXPECTED_RETURN_TYPE = 66;
   public final static int BSCONFIG_UNPARSABLE_HEX_STRING = 67;
   public final static int BSCONFIG_UNRECOGNIZED_OPTION = 68;
   public final static int BSCONFIG_UNRECOVERABLE_MOVE = 69;
   public final static int BSCONFIG_WEBXML_PARSE_EXCEPTION = 70;
   public final static int BSCONFIG_WEBXML_UPDATE_EXCEPTION = 71;
   public final static int BSCONFIG_WSIPORT_NOT_NUMERIC = 72;
   public final static int BSCONFIG_ZIP_INVALID = 73;
   
   // special exception code for testing
   public final static int BSCONFIG_TEST_BAD_MESSAGE = -1;

   /**
    * The code is kept as passed, even when it names no constant; the message text is resolved from
    * it once, in the constructor.
    */
   private int code;
   private String source;
   private boolean displayHelp;
   
   /**
    * Instantiates an exception object.
    * 
    * @param code the message number representing the exception and returned by
    * the method {@link #getCode()}
    */
   public BootstrapConfigException(int code) {
      // The message is looked up before any field is set and never recomputed, so a later
      // setSource changes only toPrettyString, not getMessage.
      super(lookupMessage(code));
      this.code = code;
   }

   /**
    * Instantiates an exception object.
    * 
    * @param code the message number
    * @param cause the cause, as returned by {@link #getCause()}
    */
   public BootstrapConfigException(int code, Throwable cause) {
      super(lookupMessage(code), cause);
      this.code = code;
   }
   
   /**
    * Instantiates an exception object.
    * 
    * @param code the message number
    * @param displayHelp if true, displayHelp (which may be referenced within
    * error messages) will be referenced.
    */
   public BootstrapConfigException(int code, boolean displayHelp) {
      super(lookupMessage(code));
      this.code = code;
      setDisplayHelp(displayHelp);
   }
   
   /**
    * Instantiates an exception object.
    * 
    * @param code the message number
    * @param source an arbitrary string used for the sub field
    */
   public BootstrapConfigException(int code, String source) {
      super(lookupMessage(code));
      this.code = code;
      setSource(source);
   }
   
   /**
    * Sets an arbitrary string to be used to substitute for the $-token in
    * exception messages.
    * 
    * @param source the string representation
    */
   public void setSource(String source) {
      this.source = source;
   }

   /**
    * Returns the source string used to substitute for the $-token in exception
    * messages. If no "source" string has been set, this method returns NULL.
    * 
    * @return the source string
    */
   public String getSource() {
      return source;
   }
   
   /**
    * Sets or clears the flag that causes display help to be referenced in error
    * messages
    * 
    * @param displayHelp if TRUE, reference display help; if FALSE, do not
    */
   public void setDisplayHelp(boolean displayHelp) {
      this.displayHelp = displayHelp;
   }
   
   /**
    * Returns the (boolean) value of the display help flag
    * @return TRUE if the display help flag is set, FALSE otherwise
    */
   public boolean getDisplayHelp() {
      return displayHelp;
   }
   
   /**
    * Given a message number, looks up the corresponding exception message text.
    * 
    * @param code the message number
    * @return the exception message text
    */
   private static String lookupMessage(int code) {
      String key = null;
      String message = null;
      try {
         // The class is found by its literal name, so renaming or moving it makes every lookup
         // fail quietly with the "Undefined exception code" text. getFields returns public fields
         // only, which includes the String MESSAGES.
         Field[] fields = Class.forName("com.fentanix.gcd.BootstrapConfigException").getFields();
         for (int i = 0; i < fields.length; ++i) {
            try {
               // The first public static field holding the code supplies the key, so code values
               // must stay unique, since getFields returns fields in no fixed order. getInt on the
               // String MESSAGES throws IllegalArgumentException, which is ignored so the scan
               // goes on.
               if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].getInt(null) == code) {
                  key = fields[i].getName();
                  break;
               }
            } catch (IllegalArgumentException ex) {
            } catch (IllegalAccessException ex) {
            }
         }
      } catch (ClassNotFoundException ex) {
      } catch (SecurityException ex) {
      }
      // Three fallbacks: no constant holds this code, the bundle has no entry for the key, or the
      // bundle cannot be found. Each text carries the code so the failure can still be traced.
      if (key == null) {
         message = "Undefined exception code (" + code + ")";
      } else {
         try {
            // The bundle is resolved by the base name "messages" for the default locale on every
            // construction.
            ResourceBundle bundle = ResourceBundle.getBundle(MESSAGES);
            try {
               message = bundle.getString(key);
            } catch (MissingResourceException ex) {
               message = "Undefined exception message (" + code + ", " + key + ")";
            }
         } catch (NullPointerException ex) {
         } catch (MissingResourceException ex) {
            message = "Unable to find resource bundle (" + code + ", " + key + ")";
         }
      }
      return message;     
   }
   
   /**
    * Returns the exception message code
    * 
    * @return the exception message code
    */
   public int getCode() {
      return code;
   }
   
   /**
    * <p>
    * Returns the exception message text (which may have had a substitution made
    * if requested by the presence of a "$". The "$" will be replaced by the
    * string {@link #getSource()} if not NULL, or is deleted entirely if
    * {@link #getSource()} returns NULL.
    * </p>
    * 
    * <p>NOTE:  Use of the "substitution feature" is reserved to the subsystem.
    * External tools should use the default message text obtained by
    * {@link Exception#getMessage()} which does not perform any substitutions.</p>
    * 
    * @return the exception message text
    */
   public String toPrettyString() {
      
      // A null source removes the "$" rather than printing "null".
      String replace = getSource() == null ? "" : getSource();
      String msg = getMessage();
      // Only the first "$" is replaced; e.g. "a $ b $" with source "X" gives "a X b $".
      int pos = msg.indexOf("$");
      if (pos >= 0) {
         msg = msg.substring(0, pos) + replace + msg.substring(pos + 1);
      }
      return msg;
   }
   
}
