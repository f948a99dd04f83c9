package com.fentanix.gcd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * TestCase for BootstrapConfigPropertiesWar class.
 */
public class BootstrapConfigPropertiesWarTestCase extends FileNetTestCase
{
    /**
     * changeContent is package-private and is reachable here because this test is in the same
     * package. Exceptions are printed rather than failing the test.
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
            e.printStackTrace();
        }
        catch( BootstrapConfigException e )
        {
            e.printStackTrace();
        }

    }

    /**
     * Writes the whole modified output to a file and checks the new port and the DOCTYPE.
     */
    public void testStoreOK()
    {
        try
        {
            BootstrapConfigPropertiesWar war = new BootstrapConfigPropertiesWar();
            war.load( new FileInputStream( new File( getTestPath( "wsi-wl.war" ) ) ));
            war.setWaspServletHttpPort( 8080 );
            FileOutputStream fos = new FileOutputStream( new File( getTestPath( "good_store.jar" ) ));
            war.store( fos );
            fos.close();
            String xml = new String( Files.readAllBytes( Paths.get( getTestPath( "good_store.jar" ) ) ), "UTF-8" );
            assertTrue( xml, xml.contains( "<param-name>wasp.servlet.httpport</param-name><param-value>8080</param-value>" ) );
            assertTrue( xml, xml.contains( "<!DOCTYPE web-app PUBLIC" ) );
        }
        catch( Exception ex )
        {
            ex.printStackTrace( System.out );
            fail( ex.toString() );
        }
    }
}
