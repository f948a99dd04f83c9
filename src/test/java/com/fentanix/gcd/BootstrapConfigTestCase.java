/*
 * JUnit 3 tests for the BootstrapConfig command-line tool. Some build BootstrapConfig directly and
 * check the error code it throws. Others run it through BootstrapConfigRunner and check its
 * printed output or exit code. File paths come from getTestPath, which resolves them against the
 * bsc_basedir system property.
 */
package com.fentanix.gcd;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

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
        // "--j" is expected to fail with code 68. Any other code fails the test with the exception
        // text, and no exception at all reaches the final fail.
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
        // "-e" given with no value is expected to fail with code 40.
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

    // -h prints the usage and a line for every option
    public void testHelp() throws Exception
    {
        String out = BootstrapConfigRunner.run( "-h" );
        assertTrue( out, out.contains( "java -jar BootstrapConfig.jar" ) );
        // Each public char field is taken to be an option letter, and the help text must show it
        // as "  -x,--" for that letter.
        Field[] fields = BootstrapConfig.class.getFields();
        for( int i = 0; i < fields.length; i++ )
        {
            if( fields[i].getType() == Character.TYPE )
                assertTrue( fields[i].getName(), out.contains( "  -" + fields[i].getChar( null ) + ",--" ) );
        }
    }

    public void testVersion() throws Exception
    {
        assertTrue( BootstrapConfigRunner.run( "-v" ).contains( BootstrapConfig.COPYRIGHT ) );
    }

    public void testSystemKey() throws Exception
    {
        // Eight, then three groups of four, then twelve hex digits make 32 digits, which is 16
        // bytes and matches the 128 requested bits. A length of 100 is expected to give code 68,
        // and "abc" code 30.
        String key = BootstrapConfigRunner.run( "-K", "-b", "128", "-c", "AES" ).trim();
        assertTrue( key, key.matches( "\\{[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}\\}" ) );
        assertEquals( 16, BootstrapConfigCryptography.convertSystemKeyToByteArray( key ).length );
        assertEquals( 68, BootstrapConfigRunner.code( "-K", "-b", "100", "-c", "AES" ) );
        assertEquals( 30, BootstrapConfigRunner.code( "-K", "-b", "abc", "-c", "AES" ) );
    }

    // The printed password decrypts with the system key back to the clear text
    public void testEncryptPassword() throws Exception
    {
        String key = BootstrapConfigRunner.run( "-K", "-b", "256", "-c", "AES" ).trim();
        String hex = BootstrapConfigRunner.encryptPassword( key, "Secret99", "256" );

        // The key is converted from its braced form to bytes and then to hex, the form that
        // props.setKey is given here.
        BootstrapConfigProperties props = new BootstrapConfigProperties();
        props.setKeyLength( 256 );
        props.setCipherAlgorithm( "AES" );
        props.setKey( BootstrapConfigCryptography.convertByteArrayToHexString(
            BootstrapConfigCryptography.convertSystemKeyToByteArray( key ) ) );
        assertEquals( "Secret99", new BootstrapConfigCryptography( props ).decrypt( hex ) );

        // -P with no -M key is expected to give code 44. With a key but a non-numeric length the
        // code is 30.
        assertEquals( 44, BootstrapConfigRunner.code( "-P", "-p", "Secret99", "-b", "256", "-c", "AES" ) );
        assertEquals( 30, BootstrapConfigRunner.code( "-P", "-M", key, "-p", "Secret99", "-b", "abc", "-c", "AES" ) );
    }

    // A CEMPBoot.properties in user.dir alone gives the settings, with the default key
    public void testGlobalProperties() throws Exception
    {
        File dir = new File( getTestPath( "userdir" ) );
        dir.mkdirs();
        FileOutputStream fos = new FileOutputStream( new File( dir, "CEMPBoot.properties" ) );
        fos.write( "com.fentanix.gcd.Username=bob\ncom.fentanix.gcd.Password=pw\n".getBytes( "US-ASCII" ) );
        fos.close();

        String userDir = System.getProperty( "user.dir" );
        // user.dir is pointed at the temporary folder and restored in the finally block, so later
        // tests see the original value.
        System.setProperty( "user.dir", dir.getPath() );
        try
        {
            BootstrapConfigProperties props = BootstrapConfig.getGlobalProperties();
            assertEquals( "bob", props.getUsername() );
            assertEquals( "pw", props.getPassword() );
            // The file sets no key, so a non-null key shows that a default was supplied.
            assertNotNull( props.getKey() );
        }
        finally
        {
            System.setProperty( "user.dir", userDir );
        }
    }

    public static Test suite()
    {
        return new TestSuite( BootstrapConfigTestCase.class );
    }

}
