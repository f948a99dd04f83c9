package com.fentanix.gcd;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs the tool as its users do, through new BootstrapConfig(String[]), and captures what it
 * prints.
 */
public class BootstrapConfigRunner
{
    public static String run( String... args ) throws BootstrapConfigException
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut( new PrintStream( bytes, true ) );
        try
        {
            new BootstrapConfig( args );
        }
        finally
        {
            System.setOut( out );
        }
        return bytes.toString();
    }

    /**
     * @return The hex that -P prints for the password, encrypted with the system key.
     */
    public static String encryptPassword( String key, String password, String keyLength ) throws BootstrapConfigException
    {
        String out = run( "-P", "-M", key, "-p", password, "-b", keyLength, "-c", "AES" );
        String prefix = "encrypted password = ";
        return out.substring( out.indexOf( prefix ) + prefix.length() ).trim();
    }

    /**
     * @return The code of the exception the tool ends with, or 0 on success.
     */
    public static int code( String... args )
    {
        try
        {
            run( args );
            return 0;
        }
        catch( BootstrapConfigException ex )
        {
            return ex.getCode();
        }
    }
}
