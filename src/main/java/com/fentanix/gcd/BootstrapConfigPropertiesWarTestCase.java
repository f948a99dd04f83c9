package com.fentanix.gcd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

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
            war.load( new FileInputStream( new File( "C:\\sccs\\daphne02\\dev\\lib\\dbg\\wsi-wl.war" ) ));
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
     * Writes the whole modified output to a file and prints any exception to standard output.
     */
    public void testStoreOK()
    {
        try
        {
            BootstrapConfigPropertiesWar war = new BootstrapConfigPropertiesWar();
            war.load( new FileInputStream( new File( "C:\\sccs\\daphne02\\dev\\lib\\dbg\\wsi-wl.war" ) ));
            war.setWaspServletHttpPort( 8080 );
            FileOutputStream fos = new FileOutputStream( new File( "c:\\temp\\good_store.jar" ));
            war.store( fos );
            fos.close();
        }
        catch( Exception ex )
        {
            ex.printStackTrace( System.out );
        }
    }
}
