/*
 * Runs JUnit 3 tests against BootstrapConfigCryptography, covering the password rules enforced by
 * hashKey, digest and cipher algorithm and provider lookup, a missing key, hex conversion, and
 * encrypt/decrypt round trips. Each test builds its own BootstrapConfigProperties. The usual order
 * is to set the digest algorithm and key length, derive a hex key with hashKey, store it with
 * setKey, set the cipher algorithm, and then construct a new cryptography object. A new object is
 * needed because the constructor works on a clone of the props it is given.
 */
package com.fentanix.gcd;

import junit.framework.Test;
import junit.framework.TestSuite;

public class BootstrapConfigCryptographyTestCase extends FileNetTestCase {
    /**
     * A key length must be set because hashKey checks the password rules first but rejects a zero
     * key length before it looks up the digest; with 128 bits and SHA, a valid password hashes to
     * 16 bytes taken from the digest.
     */
    private BootstrapConfigCryptography setupForPassword() {
	BootstrapConfigProperties props = new BootstrapConfigProperties();
	props.setMessageDigestAlgorithm("SHA");
	try {
	    props.setKeyLength(128);
	}
	catch (BootstrapConfigException ex) {
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
	BootstrapConfigCryptography crypt = new BootstrapConfigCryptography(props);
	return crypt;
    }

    // Test that a too short password is rejected
    public void testPasswordTooShort() {
	try {
	    // "24shrt#" has 7 characters, one below MINIMUM_PASSWORD_LENGTH of 8, so validation stops
	    // before any character counting.
	    setupForPassword().hashKey("24shrt#");
	}
	catch (BootstrapConfigException ex) {
	    // Only this exception code passes; any other BootstrapConfigException fails the test, and
	    // no exception at all falls through to the final fail.
	    if (ex.getCode() == 55) return;
	    fail(ex.toString());
	}
	fail("Password not reported too short as expected");
    }

    // Test that a whitespace password is rejected
    public void testPasswordWhitespace() {
	try {
	    // At 10 characters this passes the length check; the loop counts 2 and 4 as digits and #
	    // as special, then throws on the trailing space before the count limits are checked.
	    setupForPassword().hashKey("24length# ");
	}
	catch (BootstrapConfigException ex) {
	    if (ex.getCode() == 56) return;
	    fail(ex.toString());
	}
	fail("Password whitespace not reported invalid as expected");
    }

    // Test that a password with too few numeric characters is rejected
    public void testPasswordMinNumeric() {
	try {
	    // Only the 1 counts as numeric here, giving 1 against the minimum of 2.
	    setupForPassword().hashKey("notenoughnumbers1#");
	}
	catch (BootstrapConfigException ex) {
	    if (ex.getCode() == 53) return;
	    fail(ex.toString());
	}
	fail("Password not reported having too few numeric characters as expected");
    }

    // Test that a password with too many numeric characters is rejected
    public void testPasswordMaxNumeric() {
	try {
	    // Eight digits exceed MAXIMUM_NUMERIC_CHARACTERS of 4.
	    setupForPassword().hashKey("12345678hi#");
	}
	catch (BootstrapConfigException ex) {
	    if (ex.getCode() == 52) return;
	    fail(ex.toString());
	}
	fail("Password not reported having too many numeric characters as expected");
    }

    // Test that a password with too few special characters is rejected
    public void testPasswordMinSpecial() {
	try {
	    // Three digits satisfy the numeric range, but with no non-letter, non-digit,
	    // non-whitespace character the special count stays 0.
	    setupForPassword().hashKey("okpassword234");
	}
	catch (BootstrapConfigException ex) {
	    if (ex.getCode() == 54) return;
	    fail(ex.toString());
	}
	fail("Password not reported having too few special characters as expected");
    }

    // Test that valid digest algorithms work
    public void testDigestOK() {
	String[] tests = {"MD5", "SHA", "SHA-1", "SHA-256", "SHA-512",
	};
	for (int i = 0; i < tests.length; i++) {
	    BootstrapConfigProperties props = new BootstrapConfigProperties();
	    props.setMessageDigestAlgorithm(tests[i]);
	    try {
		props.setKeyLength(256);
		// "password234#" is 12 characters with 3 digits and 1 special, so it passes validation. At
		// 256 bits the result is 32 bytes, and a shorter digest is repeated cyclically, so MD5's
		// 16 bytes appear twice.
		new BootstrapConfigCryptography(props).hashKey("password234#");
	    }
	    catch (BootstrapConfigException ex) {
		ex.printStackTrace(System.out);
		fail(ex.toString());
	    }
	}
    }

    // Test that an invalid digest algorithm is rejected
    public void testBadDigestAlgorithm() {
	BootstrapConfigProperties props = new BootstrapConfigProperties();
	props.setMessageDigestAlgorithm("NoSuchDigestAlgorithm");
	try {
	    props.setKeyLength(256);
	    new BootstrapConfigCryptography(props).hashKey("password234#");
	}
	catch (BootstrapConfigException ex) {
	    if (ex.getCode() == 4) return;
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
	fail("Message digest algorithm not reported invalid as expected");
    }

    // Test that an invalid digest provider is rejected
    public void testBadDigestProvider() {
	BootstrapConfigProperties props = new BootstrapConfigProperties();
	props.setMessageDigestAlgorithm("MD5");
	props.setMessageDigestProvider("NoSuchDigestProvider");
	try {
	    props.setKeyLength(256);
	    new BootstrapConfigCryptography(props).hashKey("password234#");
	}
	catch (BootstrapConfigException ex) {
	    if (ex.getCode() == 5) return;
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
	fail("Message digest provider not reported invalid as expected");
    }

    // Test that valid cipher algorithms work
    public void testCipherOK() {
	// Each key length matches its algorithm by index: 64 bits is 8 bytes for DES, 192 bits is 24
	// for DESede, 128 bits is 16 for AES, and 96 bits is 12 for Blowfish. hashKey returns
	// keyLength/8 bytes as hex, and getMasterKey parses that hex back.
	String[] tests = {"DES", "DESede", "AES", "Blowfish",
	};
	int[] testLens = {64, 192, 128, 96,
	};
	for (int i = 0; i < tests.length; i++) {
	    BootstrapConfigProperties props = new BootstrapConfigProperties();
	    props.setMessageDigestAlgorithm("MD5");
	    try {
		props.setKeyLength(testLens[i]);
		props.setKey(new BootstrapConfigCryptography(props).hashKey("password234#"));
	    }
	    catch (BootstrapConfigException ex) {
		ex.printStackTrace(System.out);
		fail(ex.toString());
	    }
	    // The cipher algorithm is set only after hashing, and the encrypting and decrypting
	    // objects are built afterwards, so their clones carry both the key and the algorithm.
	    props.setCipherAlgorithm(tests[i]);
	    String plain = "this is a test";
	    try {
		String encoded = new BootstrapConfigCryptography(props).encrypt(plain);
		String decoded = new BootstrapConfigCryptography(props).decrypt(encoded);
		if (encoded.equals(plain)) fail("The encoded value should be different!");
		assertEquals(decoded, plain);
	    }
	    catch (BootstrapConfigException ex) {
		System.out.println("algorithm - " + tests[i]);
		System.out.println("keylength - " + testLens[i]);
		ex.printStackTrace(System.out);
		fail(ex.toString());
	    }
	}
    }

    // Test that an invalid cipher algorithm is rejected
    public void testBadCipherAlgorithm() {
	BootstrapConfigProperties props = new BootstrapConfigProperties();
	props.setCipherAlgorithm("NoSuchCipherAlgorithm");
	props.setMessageDigestAlgorithm("MD5");
	try {
	    props.setKeyLength(128);
	    props.setKey(new BootstrapConfigCryptography(props).hashKey("password234#"));
	}
	catch (BootstrapConfigException ex) {
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
	try {
	    // The key is present, so translate gets past its missing-key check and fails when it looks
	    // up the cipher.
	    new BootstrapConfigCryptography(props).encrypt("some data");
	}
	catch (BootstrapConfigException ex) {
	    if (ex.getCode() == 1) return;
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
	fail("Cipher algorithm not reported invalid as expected");
    }

    // Test that an invalid cipher provider is rejected
    public void testBadCipherProvider() {
	BootstrapConfigProperties props = new BootstrapConfigProperties();
	props.setCipherAlgorithm("AES");
	props.setCipherProvider("NoSuchCipherProvider");
	props.setMessageDigestAlgorithm("MD5");
	try {
	    props.setKeyLength(128);
	    props.setKey(new BootstrapConfigCryptography(props).hashKey("password234#"));
	}
	catch (BootstrapConfigException ex) {
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
	try {
	    // With a provider named, translate calls the two-argument Cipher.getInstance, which raises
	    // NoSuchProviderException for an unknown provider.
	    new BootstrapConfigCryptography(props).encrypt("some data");
	}
	catch (BootstrapConfigException ex) {
	    if (ex.getCode() == 2) return;
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
	fail("Cipher provider not reported invalid as expected");
    }

    // Test that an absent key is rejected
    public void testMissingKey() {
	BootstrapConfigProperties props = new BootstrapConfigProperties();
	props.setCipherAlgorithm("AES");
	props.setMessageDigestAlgorithm("MD5");
	try {
	    props.setKeyLength(128);
	}
	catch (BootstrapConfigException ex) {
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
	try {
	    // No key was stored, so translate throws before it tries any cipher lookup.
	    new BootstrapConfigCryptography(props).encrypt("some data");
	}
	catch (BootstrapConfigException ex) {
	    if (ex.getCode() == 42) return;
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
	fail("Key not reported missing as expected");
    }

    // Test that an unconvertable string is not accepted as hex
    public void testBadHexString() {
	try {
	    // "no good" trims to 7 characters, giving a 3-byte array; parsing "no" as hex throws
	    // NumberFormatException, which is wrapped.
	    BootstrapConfigCryptography.convertHexStringToByteArray("no good");
	}
	catch (BootstrapConfigException ex) {
	    if (ex.getCode() == 67) return;
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
	fail("Hex string not report unparsable as expected");
    }

    // Test that byte array converts to the same
    // after converting to hex string
    public void testHexStringSymmetry() {
	// The values exercise sign handling. For example, -64 & 0xFF is 192 and converts to "c0", 3 is
	// zero-padded to "03", and "80" parses to 128, which casts back to -128.
	byte[] data1 = {3, 4, -64, -1, 1, 126, 127, -128,
	};
	try {
	    String s1 = BootstrapConfigCryptography.convertByteArrayToHexString(data1);
	    byte[] data2 = BootstrapConfigCryptography.convertHexStringToByteArray(s1);
	    for (int i = 0; i < data1.length; i++) {
		if (data1[i] != data2[i]) fail("Hex strings not symmetrical!");
	    }
	}
	catch (BootstrapConfigException ex) {
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
    }

    // Test that a string survives an encrypt/decrypt round trip
    public void testSimpleEncode() {
	try {
	    BootstrapConfigProperties props = new BootstrapConfigProperties();
	    props.setMessageDigestAlgorithm("MD5");
	    props.setKeyLength(192);
	    props.setCipherAlgorithm("DESede");
	    // Here the key comes from setRawKey rather than from hashKey followed by setKey. The same
	    // instance then encrypts to hex and decrypts that hex back through US-ASCII.
	    props.setRawKey("password234#");
	    BootstrapConfigCryptography crypt = new BootstrapConfigCryptography(props);
	    String plain = "this is a test";
	    String encoded = crypt.encrypt(plain);
	    String decoded = crypt.decrypt(encoded);
	    assertEquals(plain, decoded);
	}
	catch (BootstrapConfigException ex) {
	    ex.printStackTrace(System.out);
	    fail(ex.toString());
	}
    }

    /**
     * Test suite setup.
     * @return the suite.
     */
    public static Test suite() {
	// TestSuite built from the class collects every public method whose name starts with test.
	return new TestSuite(BootstrapConfigCryptographyTestCase.class);
    }
}
