package com.fentanix.gcd;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * The <code>BootstrapConfigExceptionTestCase</code> class extends the
 * <code>FileNetTestCase</code> to provide unit testing for the
 * <code>BootstrapConfigException</code> class.
 * 
 * @see FileNetTestCase
 */
public class BootstrapConfigExceptionTestCase extends FileNetTestCase {

   public void testCreateSubstitutionException() {
      BootstrapConfigException ex = new BootstrapConfigException(BootstrapConfigException.BSCONFIG_TEST_MESSAGE_1, "### test 1 ###");
      // Depends on the bundle entry BSCONFIG_TEST_MESSAGE_1 holding one "$", which toPrettyString
      // replaces with the source string.
      assertEquals(ex.toPrettyString(), "*** Test use only (1) - ### test 1 ### (64)");
   }

   public void testCreateBadException1() {
      // No constant holds 100000, so no key is found.
      BootstrapConfigException ex = new BootstrapConfigException(100000);
      assertEquals(ex.getMessage(), "Undefined exception code (100000)");
   }

   public void testCreateBadException2() {
      // -1 matches a constant whose key must stay absent from the bundle.
      BootstrapConfigException ex = new BootstrapConfigException(BootstrapConfigException.BSCONFIG_TEST_BAD_MESSAGE);
      assertEquals(ex.getMessage(), "Undefined exception message (-1, BSCONFIG_TEST_BAD_MESSAGE)");
   }

  /**
   * Method to return the <code>Test</code> that the
   * <code>BootstrapConfigExceptionTestCase</code> "is".
   * 
   * @return the <code>Test</code> object for this class
   */
  public static Test suite() {
    return new TestSuite(BootstrapConfigExceptionTestCase.class);
  }
}
