/*
 * Takes a WAR archive from a stream, finds its WEB-INF/web.xml and parses it into a DOM. On store
 * it rewrites the param-value of the context-param named wasp.servlet.httpport to the configured
 * port, then writes the descriptor out again with its original DOCTYPE ids. The parsed document,
 * the DOCTYPE ids and the port string are instance state shared across calls. The expected order
 * is load, then setWaspServletHttpPort, then store.
 */
package com.fentanix.gcd;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.jar.JarInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BootstrapConfigPropertiesWar
{

    /**
     * The factory is kept for the object's lifetime, but parseXml builds a fresh parser from it on
     * each call.
     */
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder parser;

    // Just the name of one context param we want to change , wasp.servlet.httpport
    private String contextParamName = "wasp.servlet.httpport";

    public static final String WEBXML_FILE_NAME = "WEB-INF/web.xml";
    String modifiedWebXml = "webSRIS.xml";

    // The orig web.xml Document
    private Document webXMLDocument = null;
    // And the Doc type info
    private String systemId = null;
    private String publicId = null;
 
    private String waspServletHttpPort = null;

    /**
     * Any failure while building the parser or parsing, whether configuration, SAX or I/O, is
     * wrapped under the parse-exception code.
     */
    private Document parseXml( InputStream in ) throws BootstrapConfigException
    {
        Document document = null;
        try
        {
            parser = factory.newDocumentBuilder();

            // Every external entity, including a DOCTYPE's DTD, is read as empty content, so the
            // parser never opens the DTD named by the descriptor.
            parser.setEntityResolver( new EmptyDTDResolver() );

            document = parser.parse( in );
        }
        catch( Exception e )
        {
            throw new BootstrapConfigException( BootstrapConfigException.BSCONFIG_WEBXML_PARSE_EXCEPTION, e );
        }

        return document;
    }

    /**
     * Does nothing unless a document is loaded and both the parameter name and the port are set.
     * The edit is made on a deep clone that replaces webXMLDocument only at the end, so an
     * exception thrown midway leaves the loaded document as it was.
     */
    void changeContent() throws BootstrapConfigException
    {
        if( ! ( webXMLDocument != null
               && contextParamName != null
               && waspServletHttpPort != null ))
            return;

        Document doc = ( Document )webXMLDocument.cloneNode( true );
        // The ids are filled only while still null, and load clears them, so each loaded
        // descriptor supplies its own. store passes them to the transformer as output properties.
        if( systemId == null && webXMLDocument.getDoctype() != null)
            systemId = webXMLDocument.getDoctype().getSystemId();

        if( publicId == null && webXMLDocument.getDoctype() != null)
            publicId = webXMLDocument.getDoctype().getPublicId();

        // Merges adjacent text nodes.
        doc.normalize();
        // Matches context-param elements at any depth, in document order.
        NodeList contextParamList = doc.getElementsByTagName( "context-param" );



        // Each context-param is expected to hold a param-name and a param-value. Their text is
        // compared and replaced whole, so an empty one or one holding a comment is read as text.
        // Only the first match is changed.
        for( int i = 0; i < contextParamList.getLength(); i++ )
        {
            //  Get element
            Element contextParam = ( Element )contextParamList.item( i );

            // From this, pull out the <param-name></param-name> element.
            NodeList nameNodes = contextParam.getElementsByTagName( "param-name" );
            Element paramNode = ( Element )nameNodes.item( 0 );
            // and params-value <param-value></param-value>
            NodeList valueNodes = contextParam.getElementsByTagName( "param-value" );
            Element paramValue = ( Element )valueNodes.item( 0 );


            // The name is compared exactly and untrimmed, so a param-name of "
            // wasp.servlet.httpport " with surrounding spaces does not match.
            if( paramNode.getTextContent().equals ( contextParamName ))
            {
                paramValue.setTextContent( waspServletHttpPort );
                break;
            }
        }
        webXMLDocument = doc;
    }


    /**
     * Reads the contents of an InputStream into a byte array.
     */
    private byte[] getInputStreamBytes(InputStream is)
    {
        // Reads one byte at a time through a buffer until end of stream. On an IOException it
        // returns null and drops any bytes already read.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = new BufferedInputStream(is);

        for (;;)
        {
            int i = -1;
            try
            {
                i = bis.read();
            }
            catch (IOException e)
            {
                return null;
            }

            if (i == -1)
            {
                break;
            }
            baos.write(i);
        }

        return baos.toByteArray();
    }

    /**
     * A null stream is ignored and keeps any earlier state. Otherwise the whole input is first
     * copied into memory and reopened as a jar stream.
     */
    public void load( InputStream is ) throws BootstrapConfigException
    {
        if( is == null )
            return;

        ByteArrayInputStream bais = null;
        try
        {
            byte[] buffer = getInputStreamBytes( is );
            bais = new ByteArrayInputStream( buffer, 0, buffer.length );
        }
        catch ( Exception ex )
        {
            throw new BootstrapConfigException( BootstrapConfigException.BSCONFIG_IO_READ_EXCEPTION, ex );
        }

        JarInputStream jarin;
        try
        {
            jarin = new JarInputStream( bais );

            BufferedInputStream jarBuf = new BufferedInputStream( jarin );
            ByteArrayOutputStream jarOut = new ByteArrayOutputStream();
            int b;
            while ( ( b = jarBuf.read() ) != -1)
            {
                jarOut.write(b);
            }
        }
        catch( IOException ex )
        {
            throw new BootstrapConfigException( BootstrapConfigException.BSCONFIG_IO_READ_EXCEPTION, ex );
        }

        try
        {
            // findEntry is given the invalid-WAR code and the web.xml name. parseXml then reads
            // from the same jar stream.
            BootstrapConfig.findEntry( jarin, WEBXML_FILE_NAME, BootstrapConfigException.BSCONFIG_PROPS_WAR_INVALID );
            webXMLDocument = parseXml( jarin );
            // changeContent takes the DOCTYPE ids afresh from this document.
            systemId = publicId = null;
        }
        catch ( BootstrapConfigException ex)
        {
            // After a failure the document is cleared, so a later store cannot write a descriptor
            // left over from an earlier load.
            webXMLDocument = null;
            throw ex;
        }
    }

    /**
     * Every exception, including any from changeContent, is reported under the write-exception
     * code.
     */
    public void store( OutputStream os ) throws BootstrapConfigException
    {
        try
        {
            changeContent();

            DOMSource source = new DOMSource( webXMLDocument );

            StreamResult result = new StreamResult( os );

            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            // A descriptor without a DOCTYPE leaves the ids null, and none is written.
            if( systemId != null )
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId );

            if( publicId != null )
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, publicId);
            transformer.transform( source, result );
        }
        catch( Exception e )
        {
            throw new BootstrapConfigException( BootstrapConfigException.BSCONFIG_IO_WRITE_EXCEPTION, e );
        }
    }

    /**
     * Stored as a decimal string, for example 9080 becomes "9080". Negative values are kept as
     * given.
     */
    public void setWaspServletHttpPort( int port )
    {
        waspServletHttpPort = port + "" ;
    }

    /**
     * Returns -1 when no port is set or the string is blank. The blank check trims, but parseInt
     * does not, so " 9080" passes the check and then fails as non-numeric.
     */
    public int getWaspServletHttpPort() throws BootstrapConfigException
    {
        int port = -1;
        try
        {
            if( waspServletHttpPort != null
                && waspServletHttpPort.trim().length() != 0 )
                port = Integer.parseInt( waspServletHttpPort );
        }
        catch( NumberFormatException ex )
        {
            throw new BootstrapConfigException( BootstrapConfigException.BSCONFIG_WSIPORT_NOT_NUMERIC, ex );
        }
        return port;
    }

    // Resolves every external entity to empty content
    class EmptyDTDResolver implements EntityResolver
    {
        /**
         * The same empty source is returned whatever the public and system ids are.
         */
        @Override
        public InputSource resolveEntity(String publicID, String systemID)
            throws SAXException
        {
            return new InputSource(new StringReader(""));
        }
   }


}
