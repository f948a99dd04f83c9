/*
 * Unit tests for BootstrapConfigProperties: equality with no key set, and validation in
 * setConnectionName and setKeyLength. Each validation test passes only when the setter throws
 * BootstrapConfigException with the code it expects. Any other code, or no exception at all, fails
 * the test.
 */
package com.fentanix.gcd;

import junit.framework.Test;
import junit.framework.TestSuite;

public class BootstrapConfigPropertiesTestCase extends FileNetTestCase
{
  /**************************************************************************
  ** Two property sets with no key set compare equal.
  **************************************************************************/

  public void testEqualsWithoutKey()
  {
    // Two fresh instances must compare equal even though neither has a key.
    assertEquals(new BootstrapConfigProperties(), new BootstrapConfigProperties());
  }

  /**************************************************************************
  ** Test setting bad connection name.
  **************************************************************************/

  public void testBadConnectionName()
  {
    BootstrapConfigProperties props = new BootstrapConfigProperties();

    try
    {
      // The test passes only for code 3.
      props.setConnectionName("oops=");
    }

    catch (BootstrapConfigException ex)
    {
      if (ex.getCode() == 3)
        return;

      fail(ex.toString());
    }

    // Reached only when setConnectionName accepted the name.
    fail("Connection name not reported bad as expected");
  }

  /**************************************************************************
  ** Test setting too short a key length.
  **************************************************************************/

  public void testKeyTooShort()
  {
    BootstrapConfigProperties props = new BootstrapConfigProperties();

    try
    {
      // The test passes only for code 36.
      props.setKeyLength(24);
    }

    catch (BootstrapConfigException ex)
    {
      if (ex.getCode() == 36)
        return;

      fail(ex.toString());
    }

    fail("Key length not reported too short as expected");
  }
  /**************************************************************************
  ** Test setting too long a key length.
  **************************************************************************/

  public void testKeyTooLong()
  {
    BootstrapConfigProperties props = new BootstrapConfigProperties();
    try
    {
      // The test passes only for code 35.
      props.setKeyLength(8000);
    }

    catch (BootstrapConfigException ex)
    {
      if (ex.getCode() == 35)
        return;

      fail(ex.toString());
    }

    fail("Key length not reported too long as expected");
  }

  /**************************************************************************
  ** Test setting a key length that is not a valid multiple.
  **************************************************************************/

  public void testKeyWrongMultiple()
  {
    BootstrapConfigProperties props = new BootstrapConfigProperties();

    try
    {
       // The test passes only for code 37.
       props.setKeyLength(85);
    }

    catch (BootstrapConfigException ex)
    {
      if (ex.getCode() == 37)
        return;

      fail(ex.toString());
      }

    // Reached only when setKeyLength accepted 85.
    fail("Key length not reported wrong multiple as expected");
  }

  /**************************************************************************
  ** Create a test suite
  **************************************************************************/

  public static Test suite()
  {
    // JUnit 3 collects every public test* method of the class.
    return new TestSuite(BootstrapConfigPropertiesTestCase.class);
  }

}
