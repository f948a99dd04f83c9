package com.fentanix.gcd;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * TestCase for BootstrapConfig class.
 */
public class BootstrapConfigTestCase extends FileNetTestCase
{
    // TEST 1a. bad option
    public void testBadOption()
    {
        // An unknown option must be reported with code 68. Any other code, or no exception at all,
        // fails the test.
        String[] args = {"--j"};
        try
        {
            new BootstrapConfig( args );
        }
        catch( BootstrapConfigException ex )
        {
            if( ex.getCode() == 68 )
                return;

            fail( ex.toString() );
        }

        fail( "Option not reported bad as expected" );
    }

    // TEST 2a. Missing Argument
    public void testMissingArgument()
    {
        // The option is given without its value, so code 40 is expected.
        String[] args = {"-e"};
        try
        {
            new BootstrapConfig( args );
        }
        catch( BootstrapConfigException ex )
        {
            if( ex.getCode() == 40 )
                return;

            fail( ex.toString() );
        }

        fail( "Argument not reported missing as expected" );
    }

    /**
     * Builds the suite from every test method of this class for JUnit 3 runners.
     */
    public static Test suite()
    {
        return new TestSuite( BootstrapConfigTestCase.class );
    }

}
