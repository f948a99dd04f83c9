/*
 * Exercises BootstrapConfigPropertiesJar. One test stores a configured property set to a jar and
 * reads back the clear password, one runs a fixed 32-byte key through encodeKey and decodeKey and
 * compares byte by byte, and one writes defaults and reloads them. The output files are written
 * under getTestPath. Each step uses a new jar instance, so a reloaded value can only come from the
 * file.
 */
package com.fentanix.gcd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import junit.framework.Test;
import junit.framework.TestSuite;

/******************************************************************************
*******************************************************************************
**                                                                          **
** Class:  BootstrapConfigPropertiesJarTestCase                             **
**                                                                          **
** Description:  Test the GCD bootstrap configuration properties JAR         **
**                                                                          **
*******************************************************************************
***************************************************************************/

public class BootstrapConfigPropertiesJarTestCase extends FileNetTestCase
{
  /**************************************************************************
  ** Test storing
  **************************************************************************/

  public void testStoreOK()
  {
    try
    {
      // The cipher, digest and key length are set before the key, because the cryptography object
      // that hashes the key is built from props as configured so far.
      BootstrapConfigProperties props = new BootstrapConfigProperties();
      props.setPassword("password");
      props.setMessageDigestAlgorithm("MD5");
      props.setCipherAlgorithm("AES");
      props.setKeyLength(128);
      props.setKey(new BootstrapConfigCryptography(props).hashKey("password234#"));
      BootstrapConfigPropertiesJar jar = new BootstrapConfigPropertiesJar();
      jar.setProperties(props);

      FileOutputStream fos =
        new FileOutputStream(
          new File(getTestPath("good1.jar")));
      // The stream is closed before the same file is reopened for reading.
      jar.store(fos);
      fos.close();

      // A new instance holds no properties, so the asserted password must come from good1.jar.
      jar = new BootstrapConfigPropertiesJar();
      jar.load(
        new FileInputStream(
          new File(getTestPath("good1.jar"))));
      assertEquals(jar.getProperties().getPassword(), "password");
    }

    catch (Exception ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }
  }

  /**************************************************************************
  ** Test key encoding
  **************************************************************************/

  public void testEncodeKey()
  {
    // 32 bytes. Every byte is checked after the round trip.
    byte[] key =
      {
        0x05, 0x0a, 0x0f, 0x14, 0x19, 0x1e, 0x23, 0x28, 
        0x05, 0x0a, 0x0f, 0x14, 0x19, 0x1e, 0x23, 0x28, 
        0x05, 0x0a, 0x0f, 0x14, 0x19, 0x1e, 0x23, 0x28, 
        0x7f, 0x0a, 0x0f, 0x14, 0x19, 0x1e, 0x23, 0x28 
      };
    byte[] result = null;
    byte[] newkey = null;

    try
    {
      BootstrapConfigPropertiesJar jar = new BootstrapConfigPropertiesJar();
      // The encoded bytes are kept in result for both the file dump and the decode below.
      result = jar.encodeKey(key);
    }

    catch (BootstrapConfigException ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }

    try
    {
      // Writes the encoded form as US-ASCII text to encode.test. Any failure here fails the test.
      PrintStream ps = new PrintStream(new FileOutputStream(getTestPath("encode.test")), false, "US-ASCII");
      ps.print(getString(result));
      ps.close();
    }

    catch (Exception ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }

    try
    {
      BootstrapConfigPropertiesJar jar = new BootstrapConfigPropertiesJar();
      // Decoding uses a separate instance, so the round trip does not rely on state kept by the
      // encoding instance.
      newkey = jar.decodeKey(result);
    }

    catch (BootstrapConfigException ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }

    // Only the first key.length bytes are compared, so extra trailing bytes in newkey would pass.
    // A shorter newkey throws ArrayIndexOutOfBoundsException instead.
    for (int i=0; i < key.length; i++)
    {
      if (key[i] != newkey[i])
        fail("Keys not equal!");
    }
  }

  /**************************************************************************
  ** Write default properties.
  **************************************************************************/

  public void testWriteDefault()
  {
    try
    {
      BootstrapConfigPropertiesJar jar = new BootstrapConfigPropertiesJar();

      // A null stream gives defaults. The store and reload that follow pass as long as nothing
      // throws.
      jar.load(null);
      FileOutputStream fos =
        new FileOutputStream(
          new File(getTestPath("default.jar")));
      jar.store(fos);
      fos.close();
      jar = new BootstrapConfigPropertiesJar();
      FileInputStream fis =
        new FileInputStream(
          new File(getTestPath("default.jar")));
      jar.load(fis);
      fis.close();
    }

    catch (Exception ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }
  }

  /**************************************************************************
  ** Create a test suite
  **************************************************************************/

  public static Test suite()
  {
    // JUnit 3 collects every public test* method of the class.
    return new TestSuite(BootstrapConfigPropertiesJarTestCase.class);
  }

  /**************************************************************************
  ** Convert a {@link String} to a ASCII encoded byte array
  **************************************************************************/
  private static byte[] getBytes(String s)
  {
    byte[] b = null;
    try
    {
      b = s.getBytes("US-ASCII");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(e);
    }
    return b;
  }
  
  /**************************************************************************
  ** Convert a byte array to a ASCII encoded String
  **************************************************************************/
  private static String getString(byte[] b)
  {
    String s = null;
    try
    {
      // US-ASCII is a charset every Java platform must support, so the wrap only satisfies the
      // checked exception.
      s = new String(b, "US-ASCII");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(e);
    }
    return s;
  }
}
