package com.fentanix.gcd;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides cryptographic services based on the configuration parameters set in
 * the associated BootstrapConfigProperties.
 *
 * @see BootstrapConfigException
 * @see BootstrapConfigProperties
 * @see BootstrapConfigPropertiesEar
 */

public class BootstrapConfigCryptography {
    // Class to hold configuration parameters for these methods.
    private BootstrapConfigProperties props;

    // Print informational message about translation key lengths just once per JVM.
    private static boolean PRINT_TRANSLATE_KEYS_INFO_MSG = true;

    // GUID lengths
    // (actually, this is the length of a "registry format" GUID;
    // there are several GUID string formats).
    private static final int GUIDByteLen = 16;
    private static final int GUIDStringLen = 38; // includes 2 curly brackets and 4 dashes

    // Minimum password requirements
    /**
     * The minimum required password length.
     */
    public static final int MINIMUM_PASSWORD_LENGTH = 8;
    /**
     * The minimum required number of numeric characters.
     */
    public static final int MINIMUM_NUMERIC_CHARACTERS = 2;
    /**
     * The maximum allowed number of numeric characters.
     */
    public static final int MAXIMUM_NUMERIC_CHARACTERS = 4;
    /**
     * The minimum required number of non-alphanumeric characters.
     */
    public static final int MINIMUM_SPECIAL_CHARACTERS = 1;

    /**
     * Constructs a new <code>BootstrapConfigCryptography</code> object working
     * on a copy of the given properties.
     *
     * @param props the configuration parameters for the cryptographic methods,
     * typically extracted from a <code>BootstrapConfigPropertiesEar</code>.
     */
    public BootstrapConfigCryptography(BootstrapConfigProperties props) {
	// We don't want the object to be changed, so
	// work on a clone.
	this.props = (BootstrapConfigProperties) props.clone();
    }

    /**
     * Constructs a new <code>BootstrapConfigCryptography</code> object.
     *
     * @param ear the object containing the configuration parameters for the
     * cryptographic methods.
     * @throws BootstrapConfigException if the properties cannot be obtained.
     */
    public BootstrapConfigCryptography(BootstrapConfigPropertiesEar ear) throws BootstrapConfigException {
	this.props = ear.getProperties();
    }

    /**
     * Returns the hexadecimal string representation of a byte array.
     *
     * @param data the byte array to convert.
     * @return a hexadecimal string, using lower case, two characters per byte.
     */
    static public String convertByteArrayToHexString(byte[] data) {
	if (data == null) return "";
	StringBuffer sb = new StringBuffer(data.length * 2);
	for (int i = 0; i < data.length; i++) {
	    int value = data[i] & 0xFF;
	    if (value <= 15) sb.append("0");
	    sb.append(Integer.toHexString(value));
	}
	return sb.toString();
    }

    /**
     * Returns the byte array representation of a hexadecimal string.
     *
     * @param data a hexadecimal string.
     * @return a byte array, or null if the string is null or empty.
     * @throws BootstrapConfigException if the hexadecimal string cannot be
     * converted.
     */
    static public byte[] convertHexStringToByteArray(String data) throws BootstrapConfigException {
	if (data == null) return null;
	data = data.trim();
	if (data.equals("")) return null;
	byte[] result = new byte[data.length() / 2];
	try {
	    for (int i = 0; i < result.length; i++) {
		result[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
	    }
	}
	catch (NumberFormatException ex) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_UNPARSABLE_HEX_STRING, ex);
	}
	return result;
    }

    /**
     * Returns a raw key generated from a System Key.  The binary
     * representations of the one or two GUIDs making up the System Key are
     * converted into a byte array and bitwise complemented to make up the key.
     *
     * @param systemKey the System Key.
     * @return the key as a byte array, suitable for use with a
     * SecretKeySpec.
     * @throws BootstrapConfigException if the System Key is of the wrong
     * length or cannot be converted.
     */
    static public byte[] convertSystemKeyToByteArray(String systemKey) throws BootstrapConfigException {
	systemKey = systemKey.trim();
	boolean is128bit = systemKey.length() == GUIDStringLen;
	boolean is256bit = systemKey.length() == GUIDStringLen * 2;
	if (!is128bit && !is256bit) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_KEY_CORRUPT);
	String keyStr = convertGuidToKeyString(systemKey.substring(0, GUIDStringLen));
	if (is256bit) keyStr += convertGuidToKeyString(systemKey.substring(GUIDStringLen, GUIDStringLen * 2));
	return bitwiseComplementKeyString(keyStr);
    }

    private static String convertGuidToKeyString(String guidStr) {
	// Drop the curly braces and dashes
	String keyStr = guidStr.substring(1, 9);
	keyStr += guidStr.substring(10, 14);
	keyStr += guidStr.substring(15, 19);
	keyStr += guidStr.substring(20, 24);
	keyStr += guidStr.substring(25, 37);
	return keyStr;
    }

    private static byte[] bitwiseComplementKeyString(String keyStr) throws BootstrapConfigException {
	byte[] result = new byte[keyStr.length() / 2];
	try {
	    for (int i = 0; i < result.length; i++) {
		result[i] = (byte) ~Integer.parseInt(keyStr.substring(i * 2, i * 2 + 2), 16);
	    }
	}
	catch (NumberFormatException ex) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_UNPARSABLE_HEX_STRING, ex);
	}
	return result;
    }

    /**
     * Returns a hexadecimal string representation of a randomly generated
     * cipher key for the specified key length and cipher algorithm.
     *
     * @param keyLength the length of the key to generate.
     * @param cipherAlgorithm the name of the cipher algorithm to use for key
     * generation.
     * @return a randomly generated cipher key suitable for the key length and
     * cipher algorithm specified, or null if the algorithm is not found.
     * @throws BootstrapConfigException
     */
    static public String getRandomRawKey(int keyLength, String cipherAlgorithm) throws BootstrapConfigException {
	String key = null;
	try {
	    KeyGenerator kg = KeyGenerator.getInstance(cipherAlgorithm);
	    kg.init(keyLength);
	    Key k = kg.generateKey();
	    key = convertByteArrayToHexString(k.getEncoded());
	}
	catch (NoSuchAlgorithmException e) {
	    System.out.println("KeyGenerator algorithm\"" + cipherAlgorithm + "\" not found");
	    e.printStackTrace();
	}
	return key;
    }

    /**
     * Returns a string representation of a randomly generated System Key for the
     * specified key length.
     *
     * @param keyLength the length of the key to generate, either 128 or 256.
     * @param cipherAlgorithm the name of the cipher algorithm to use to generate
     * the key.
     * @return a randomly generated System Key suitable for the key length and
     * cipher algorithm specified.
     * @throws BootstrapConfigException if the key generation method cannot be
     * carried out as requested.
     */
    static public String generateSystemKey(int keyLength, String cipherAlgorithm) throws BootstrapConfigException {
	boolean is128bit = keyLength == 128;
	boolean is256bit = keyLength == 256;
	if (!is128bit && !is256bit) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_UNRECOGNIZED_OPTION);
	String keyStr = getRandomRawKey(keyLength, cipherAlgorithm);
	if (keyStr == null) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_BAD_CIPHER_ALGORITHM, cipherAlgorithm);
	byte[] keyData = bitwiseComplementKeyString(keyStr);
	String dataStr = convertByteArrayToHexString(keyData).toUpperCase();
	String systemKey = convertKeyDataToSystemKey(dataStr.substring(0, 32));
	if (is256bit) systemKey += convertKeyDataToSystemKey(dataStr.substring(32, 64));
	return systemKey;
    }

    private static String convertKeyDataToSystemKey(String dataStr) {
	StringBuffer buffer = new StringBuffer(GUIDStringLen).append('{');
	for (int i = 0; i < GUIDByteLen; i++) {
	    if (i == 4 || i == 6 || i == 8 || i == 10) buffer.append('-');
	    buffer.append(dataStr.substring(i * 2, i * 2 + 2));
	}
	return buffer.append('}').toString();
    }

    private void validatePassword(String password) throws BootstrapConfigException {
	if (password == null) return;
	if (password.length() < MINIMUM_PASSWORD_LENGTH) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_PASSWORD_TOO_SHORT, String.valueOf(MINIMUM_PASSWORD_LENGTH));
	int nc = 0;
	int sc = 0;
	for (int i = 0; i < password.length(); i++) {
	    char c = password.charAt(i);
	    if (Character.isLetter(c)) continue;
	    if (Character.isDigit(c))
		nc++;
	    else if (Character.isWhitespace(c))
		throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_PASSWORD_WHITESPACE);
	    else
		sc++;
	}
	if (nc < MINIMUM_NUMERIC_CHARACTERS) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_PASSWORD_MIN_NUMERIC, String.valueOf(MINIMUM_NUMERIC_CHARACTERS));
	if (nc > MAXIMUM_NUMERIC_CHARACTERS) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_PASSWORD_MAX_NUMERIC, String.valueOf(MAXIMUM_NUMERIC_CHARACTERS));
	if (sc < MINIMUM_SPECIAL_CHARACTERS) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_PASSWORD_MIN_SPECIAL, String.valueOf(MINIMUM_SPECIAL_CHARACTERS));
    }

    /**
     * Returns a hexadecimal representation of a hashed version of a string using
     * the message digest information configured for this object.  The string
     * must meet the password requirements.
     *
     * @param key the string to be hashed.
     * @return a string containing the hashed string in hexadecimal, or null if
     * key is null.
     * @throws BootstrapConfigException if the string is not a valid password or
     * the hashing function cannot be carried out as configured.
     */
    public String hashKey(String key) throws BootstrapConfigException {
	if (key == null) return null;
	validatePassword(key);
	if (props.getKeyLength() == 0) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_KEY_NOT_SET);
	byte[] result = new byte[props.getKeyLength() / 8];
	MessageDigest md;
	try {
	    if (props.getMessageDigestProvider() == null)
		md = MessageDigest.getInstance(props.getMessageDigestAlgorithm());
	    else
		md = MessageDigest.getInstance(props.getMessageDigestAlgorithm(), props.getMessageDigestProvider());
	}
	catch (NoSuchAlgorithmException ex) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_BAD_DIGEST_ALGORITHM, props.getMessageDigestAlgorithm());
	}
	catch (NoSuchProviderException ex) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_BAD_DIGEST_PROVIDER, props.getMessageDigestProvider());
	}
	byte[] b = getBytes(key);
	md.update(b);
	byte[] mdb = md.digest();
	for (int i = 0; i < result.length; i++) {
	    result[i] = mdb[i % mdb.length];
	}
	return convertByteArrayToHexString(result);
    }

    private byte[] translate(int mode, byte[] data) throws BootstrapConfigException {
	if (data == null) return null;
	if (props.getKey() == null) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_KEY);
	if (PRINT_TRANSLATE_KEYS_INFO_MSG) {
	    String keyS = props.getKey();
	    byte[] keyB = convertHexStringToByteArray(keyS);
	    String algo = props.getCipherAlgorithm();
	    String prov = props.getCipherProvider();
	    int keySlen = (keyS == null) ? 0 : keyS.length();
	    int keyBlen = (keyB == null) ? 0 : keyB.length;

	    System.out.println("CE Bootstrap: mode=" + mode + ", algorithm='" + algo + "', provider='" + prov + "', keySlen=" + keySlen + ", key size=" + keyBlen + " bytes, " + (8 * keyBlen) + " bits");
	    PRINT_TRANSLATE_KEYS_INFO_MSG = false; // print this message just once
	}
	try {
	    SecretKeySpec spec = getMasterKey();
	    Cipher cipher;
	    if (props.getCipherProvider() == null)
		cipher = Cipher.getInstance(props.getCipherAlgorithm());
	    else
		cipher = Cipher.getInstance(props.getCipherAlgorithm(), props.getCipherProvider());
	    cipher.init(mode, spec);
	    return cipher.doFinal(data);
	}
	catch (NoSuchAlgorithmException ex) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_BAD_CIPHER_ALGORITHM, props.getCipherAlgorithm());
	}
	catch (NoSuchProviderException ex) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_BAD_CIPHER_PROVIDER, props.getCipherProvider());
	}
	catch (NoSuchPaddingException ex) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_TRANSLATE_EXCEPTION, ex);
	}
	catch (InvalidKeyException ex) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_TRANSLATE_EXCEPTION, ex);
	}
	catch (IllegalStateException ex) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_TRANSLATE_EXCEPTION, ex);
	}
	catch (IllegalBlockSizeException ex) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_TRANSLATE_EXCEPTION, ex);
	}
	catch (BadPaddingException ex) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_TRANSLATE_EXCEPTION, ex);
	}
    }

    /**
     * Returns the master key specification generated from the configuration
     * parameters set in the BootstrapConfigProperties.
     *
     * @return the master key specification that would be used for encryption and
     * decryption.
     * @throws BootstrapConfigException if the key cannot be accessed.
     */
    public SecretKeySpec getMasterKey() throws BootstrapConfigException {
	return new SecretKeySpec(convertHexStringToByteArray(props.getKey()), props.getCipherAlgorithm());
    }

    /**
     * Generates a server secret of the form
     * server_secret = SHA-256(Key, DomainID, ServerInstanceID) where the
     * Key is the configured master key.
     *
     * @param domainId the ID of the domain.
     * @param serverInstanceId the ID of the server instance.
     * @return the server secret for the specified parameters.
     * @throws BootstrapConfigException if the method cannot be carried out as
     * requested or the required parameters are missing.
     */
    public byte[] getServerSecret(byte[] domainId, byte[] serverInstanceId) throws BootstrapConfigException {
	if (props.getKey() == null) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_KEY);
	if (domainId == null) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_ARGUMENT);
	if (serverInstanceId == null) throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_ARGUMENT);

	try {
	    MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
	    SecretKeySpec spec = new SecretKeySpec(convertHexStringToByteArray(props.getKey()), props.getCipherAlgorithm());
	    msgDigest.update(spec.getEncoded());
	    msgDigest.update(domainId);
	    msgDigest.update(serverInstanceId);
	    return msgDigest.digest();
	}
	catch (NoSuchAlgorithmException e) {
	    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_BAD_DIGEST_ALGORITHM, "SHA-256");
	}
    }

    /**
     * Returns an encrypted version of the specified data as a byte array.
     *
     * @param data the data to be encrypted.
     * @return a byte array containing the encrypted data.
     * @throws BootstrapConfigException if the cipher cannot be carried out as
     * configured.
     */
    public byte[] encrypt(byte[] data) throws BootstrapConfigException {
	return translate(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * Returns an encrypted version of the specified string as a hexadecimal
     * string.
     *
     * @param data the string to be encrypted.
     * @return an encrypted version of the specified string as a hexadecimal
     * string.
     * @throws BootstrapConfigException if the cipher cannot be carried out as
     * configured.
     */
    public String encrypt(String data) throws BootstrapConfigException {
	byte[] b = getBytes(data);
	return convertByteArrayToHexString(encrypt(b));
    }

    /**
     * Returns a clear text version of the specified data as a byte array.
     *
     * @param data the data to be decrypted.
     * @return a byte array containing the decrypted data.
     * @throws BootstrapConfigException if the cipher cannot be carried out as
     * configured.
     */
    public byte[] decrypt(byte[] data) throws BootstrapConfigException {
	return translate(Cipher.DECRYPT_MODE, data);
    }

    /**
     * Returns a clear text version of the specified hexadecimal string as a
     * US-ASCII string.
     * This method is designed to complement the
     * <code>encrypt(String data)</code> method.
     *
     * @param data the string to be decrypted.
     * @return a decrypted version of the specified string, or null if it is
     * null or blank.
     * @throws BootstrapConfigException if the cipher cannot be carried out as
     * configured.
     */
    public String decrypt(String data) throws BootstrapConfigException {
	return getString(decrypt(convertHexStringToByteArray(data)));
    }

    /**
     * Returns whether cryptography is ready to be used, i.e. whether the message
     * digest algorithm, cipher algorithm, key and a positive key length are set.
     *
     * @return a boolean indication of whether cryptography is ready to be used.
     */
    public boolean prepared() {
	if (props.getMessageDigestAlgorithm() == null) return false;
	if (props.getCipherAlgorithm() == null) return false;
	try {
	    if (props.getKey() == null) return false;
	}
	catch (BootstrapConfigException ex) {
	    return false;
	}
	if (props.getKeyLength() <= 0) return false;
	return true;
    }

    private byte[] getBytes(String s) {
	byte[] b = null;
	try {
	    b = s.getBytes("US-ASCII");
	}
	catch (UnsupportedEncodingException e) {
	    // Java platforms are required to support this encoding
	    throw new RuntimeException(e);
	}
	return b;
    }

    private String getString(byte[] b) {
	if (b == null) return null;
	String s = null;
	try {
	    s = new String(b, "US-ASCII");
	}
	catch (UnsupportedEncodingException e) {
	    // Java platforms are required to support this encoding
	    throw new RuntimeException(e);
	}
	return s;
    }
}
