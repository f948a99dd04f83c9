/*
 * JUnit tests for BootstrapConfigPropertiesFile. They round-trip files through load and store,
 * check the BootstrapConfigException codes raised for bad input, check that values already set
 * survive a load, and check the GTESerialId path. Each test makes its own instance and reads or
 * writes files under getTestPath. Several tests need fixture files to exist there. The last test
 * sets a JVM system property and loads the class again in isolation, because the class reads those
 * properties only once, when it is initialized, into static fields. It clears the property
 * afterwards.
 */
package com.fentanix.gcd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import junit.framework.Test;
import junit.framework.TestSuite;

public class BootstrapConfigPropertiesFileTestCase extends FileNetTestCase
{
  /**************************************************************************
  ** Load and store should be identical
  **************************************************************************/

  public void testLoadAndStoreEqual()
  {
    try
    {
      // The string key is kept until load, which hashes it and sets it, overriding any key in the
      // file. The reload below uses the same string, because the EncryptedPassword written by
      // store is decrypted with the key derived from it.
      BootstrapConfigPropertiesFile propsFile =
        new BootstrapConfigPropertiesFile("hello123$");
      propsFile.load(
        new FileInputStream(new File(getTestPath("loadok.properties"))));
      // getProperties returns a clone, so this snapshot is not changed by the second load.
      BootstrapConfigProperties props = propsFile.getProperties();

      // store writes each PROPERTY_ entry through its getter. For Password and EncryptedPassword
      // the file class's own getters are found first.
      propsFile.store(
        new FileOutputStream(new File(getTestPath("store1.properties"))));
      propsFile =
        new BootstrapConfigPropertiesFile("hello123$");
      propsFile.load(
        new FileInputStream(new File(getTestPath("store1.properties"))));
      BootstrapConfigProperties props2 = propsFile.getProperties();

      // Compares the first load with the reload, so any value lost or altered by store fails the
      // test.
      assertTrue("Load and store don't match", props.equals(props2));
    }

    catch (IOException ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }

    catch (BootstrapConfigException ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }
  }

  /**************************************************************************
  ** Test load with bad encoding
  **************************************************************************/

  public void testLoadBadEncoding()
  {
    try
    {
      BootstrapConfigPropertiesFile propsFile =
        new BootstrapConfigPropertiesFile();
      // A decoding error in Properties.load surfaces as BootstrapConfigException rather than
      // IllegalArgumentException.
      propsFile.load(
        new FileInputStream(new File(getTestPath("badencoding.properties"))));
    }

    catch (FileNotFoundException ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }

    catch (BootstrapConfigException ex)
    {
      if (ex.getCode() == 58)
        return;

      fail(ex.toString());
    }

    // Reached only when load returned without throwing.
    fail("Properties file not reported invalid as expected");
  }
  /**************************************************************************
  ** Test load with bad keystore handler
  **************************************************************************/

  public void testLoadBadKeystoreHandler()
  {
    try
    {
      // With the no-arg constructor there is no string key, so only the keystore-handler branch of
      // load could set one.
      BootstrapConfigPropertiesFile propsFile =
        new BootstrapConfigPropertiesFile();
      // A handler class that can't be loaded is reported, and the key is left as it was.
      propsFile.load(
        new FileInputStream(new File(getTestPath("kshbad.properties"))));
      assertNull(propsFile.getProperties().getKey());
      return;
    }

    catch (FileNotFoundException ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }

    catch (BootstrapConfigException ex)
    {
      fail(ex.toString());
    }

    fail("Keystore handler entry not reported missing as expected");
  }

  /**************************************************************************
  ** Test load with good keystore handler
  **************************************************************************/

  public void testLoadGoodKeystoreHandler()
  {
    try
    {
      // No string key, so load derives the key from the keystore handler named in
      // kshok.properties.
      BootstrapConfigPropertiesFile propsFile =
        new BootstrapConfigPropertiesFile();
      propsFile.load(
        new FileInputStream(new File(getTestPath("kshok.properties"))));
      BootstrapConfigProperties props = propsFile.getProperties();

      // With the handler cleared, getKeystoreHandler returns null and processGet leaves that entry
      // out of store2.properties.
      props.setKeystoreHandler(null);
      propsFile.setProperties(props);
      propsFile.store(
        new FileOutputStream(new File(getTestPath("store2.properties"))));
      // The stored file has no handler entry, so this instance supplies its key as a string
      // instead.
      propsFile =
      new BootstrapConfigPropertiesFile("examplekey123#");
      propsFile.load(
        new FileInputStream(new File(getTestPath("store2.properties"))));
      BootstrapConfigProperties props2 = propsFile.getProperties();

      assertTrue("Load and store don't match", props.equals(props2));
    }

    catch (Exception ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }
  }

  /**************************************************************************
  ** Test set props to null
  **************************************************************************/

  public void testSetPropertiesNull()
  {
    try
    {
      BootstrapConfigPropertiesFile file = new BootstrapConfigPropertiesFile();

      // setProperties checks for null before cloning. The test passes only for code 51.
      file.setProperties(null);
    }

    catch (BootstrapConfigException ex)
    {
      if (ex.getCode() == 51)
        return;

      fail(ex.toString());
    }

    fail("Properties not reported null as expected");
  }

  /**************************************************************************
  ** Write default properties.
  **************************************************************************/

  public void testWriteDefault()
  {
    try
    {
      BootstrapConfigPropertiesFile file = new BootstrapConfigPropertiesFile();

      // A null stream skips reading, so processSet gives each setter its current getter value, or
      // the DEFAULT_ field when that value is null or zero.
      file.load(null);

      file.store(new FileOutputStream(new File(getTestPath("default.properties"))));
    }

    catch (Exception ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }
  }

  public void testReadOverride()
  {
    try
    {
      BootstrapConfigPropertiesFile file = new BootstrapConfigPropertiesFile();
      // The change is applied through setProperties, because getProperties hands out a copy.
      BootstrapConfigProperties props = file.getProperties();
      props.setPassword("test");
      file.setProperties(props);

      // processSet takes a getter's current non-null string, or non-zero int, as the default, so a
      // value set before load can remain when the file has no such key.
      file.load(new FileInputStream(new File(getTestPath("override.properties"))));
      props = file.getProperties();
      assertEquals(props.getPassword(), "test");
      // Username and domain are expected from override.properties, unless JVM system properties
      // override them.
      assertEquals(props.getUsername(), "CEMPAdmin2");
      assertEquals(props.getDomainName(), "Domain1");
    }

    catch (Exception ex)
    {
      ex.printStackTrace(System.out);
      fail(ex.toString());
    }
  }

  /**************************************************************************
  ** GTESerialId decrypts the encrypted password in the file. It is read when
  ** the class loads, so the class is loaded afresh after it is set.
  **************************************************************************/

  public void testSystemKeyDecryptsPassword() throws Exception
  {
    // The key and the hex password come from BootstrapConfigRunner; trim strips whitespace around
    // its output.
    String key = BootstrapConfigRunner.run("-K", "-b", "128", "-c", "AES").trim();
    String hex = BootstrapConfigRunner.encryptPassword(key, "Secret99", "128");

    // Set before the class is loaded below, since its static initializer reads this property.
    System.setProperty("com.fentanix.gcd.GTESerialId", key);
    try
    {
      // A null parent keeps the already-loaded copy out of reach, so the class is initialized
      // again and sees GTESerialId.
      ClassLoader loader = new URLClassLoader(new URL[] {
        BootstrapConfigPropertiesFile.class.getProtectionDomain().getCodeSource().getLocation() }, null);
      Class c = loader.loadClass(BootstrapConfigPropertiesFile.class.getName());
      Object file = c.newInstance();
      // The freshly loaded class is a distinct Class object, so it can only be called
      // reflectively. With a system key set, load skips the file-side decryption and decrypts
      // EncryptedPassword in the system-key branch.
      c.getMethod("load", InputStream.class).invoke(file,
        new ByteArrayInputStream(("com.fentanix.gcd.EncryptedPassword=" + hex).getBytes("US-ASCII")));
      Object props = c.getMethod("getProperties").invoke(file);
      assertEquals("Secret99", props.getClass().getMethod("getPassword").invoke(props));
    }
    finally
    {
      // Cleared even on failure, so later fresh loads in this JVM do not pick it up.
      System.clearProperty("com.fentanix.gcd.GTESerialId");
    }
  }

  /**************************************************************************
  ** Create a test suite
  **************************************************************************/

  public static Test suite()
  {
    // JUnit 3 collects every public test* method of the class.
    return new TestSuite(BootstrapConfigPropertiesFileTestCase.class);
  }

}
