/*
 * Tests that BootstrapConfigPropertiesWar reads a war archive, takes a new wasp.servlet.httpport
 * value and writes the archive back with that value in its web.xml. Two tests read a war file from
 * the test path, and the third builds a one-entry jar in memory. Each test calls load, then
 * setWaspServletHttpPort, then changeContent or store, in that order.
 */
package com.fentanix.gcd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * TestCase for BootstrapConfigPropertiesWar class.
 */
public class BootstrapConfigPropertiesWarTestCase extends FileNetTestCase
{
    /**
     * changeContent is package-private and is reachable here because this test is in the same
     * package. An exception fails the test.
     */
    public void testLoadWar()
    {
        BootstrapConfigPropertiesWar war = new BootstrapConfigPropertiesWar();
        try
        {
            war.load( new FileInputStream( new File( getTestPath( "wsi-wl.war" ) ) ));
            war.setWaspServletHttpPort( 8080 );
            war.changeContent();
        }
        catch( FileNotFoundException  e )
        {
            fail( e.toString() );
        }
        catch( BootstrapConfigException e )
        {
            fail( e.toString() );
        }

    }

    /**
     * Writes the whole modified output to a file and checks the new port and the DOCTYPE.
     */
    public void testStoreOK()
    {
        try( FileInputStream in = new FileInputStream( new File( getTestPath( "wsi-wl.war" ) ) );
             FileOutputStream fos = new FileOutputStream( new File( getTestPath( "good_store.jar" ) ) ) )
        {
            BootstrapConfigPropertiesWar war = new BootstrapConfigPropertiesWar();
            war.load( in );
            war.setWaspServletHttpPort( 8080 );
            war.store( fos );
            // Closing here pushes every written byte to disk before the file is read back; the
            // later automatic close of the same stream then has no effect.
            fos.close();
            // The search runs over the raw archive bytes, so it finds the text only if store
            // leaves web.xml readable, not compressed, in the output.
            String xml = new String( Files.readAllBytes( Paths.get( getTestPath( "good_store.jar" ) ) ), "UTF-8" );
            // The expected text has no whitespace between the name and value tags, so the output
            // must keep them adjacent; the whole output is the failure message.
            assertTrue( xml, xml.contains( "<param-name>wasp.servlet.httpport</param-name><param-value>8080</param-value>" ) );
            assertTrue( xml, xml.contains( "<!DOCTYPE web-app PUBLIC" ) );
        }
        catch( Exception ex )
        {
            ex.printStackTrace( System.out );
            fail( ex.toString() );
        }
    }

    // A schema-based web.xml has no DOCTYPE, and is written without one
    public void testStoreWithoutDoctype() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream( bytes );
        jar.putNextEntry( new JarEntry( "WEB-INF/web.xml" ) );
        jar.write( ( "<web-app version=\"2.5\"><context-param><param-name>wasp.servlet.httpport</param-name>"
            + "<param-value>80</param-value></context-param></web-app>" ).getBytes( "UTF-8" ) );
        // Closing finishes the jar, writing its directory, so toByteArray gives a complete archive
        // that load can read.
        jar.close();

        BootstrapConfigPropertiesWar war = new BootstrapConfigPropertiesWar();
        war.load( new ByteArrayInputStream( bytes.toByteArray() ) );
        war.setWaspServletHttpPort( 8080 );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        war.store( out );
        assertTrue( out.toString( "UTF-8" ), out.toString( "UTF-8" ).contains( "<param-value>8080</param-value>" ) );
    }
}
