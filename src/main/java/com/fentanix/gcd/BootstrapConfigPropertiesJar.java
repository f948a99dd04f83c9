package com.fentanix.gcd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

/**
 * The props.jar format: a jar holding the bootstrap properties as CEMPBoot.properties, written by
 * BootstrapConfigPropertiesFile, and the master key as hex text in box.txt.
 */
public class BootstrapConfigPropertiesJar
{
  public  final static String PROPERTIES_ENTRY = "CEMPBoot.properties";
  public  final static String KEY_ENTRY        = "box.txt";

  /**************************************************************************
  ** Private instance data
  **************************************************************************/

  private BootstrapConfigProperties bcprops = new BootstrapConfigProperties();
  private boolean forcetext;

  /**************************************************************************
  ** Set the bootstrap properties
  ** @param bcprops Bootstrap properties
  ** @exception BootstrapConfigException if the properties are invalid
  **************************************************************************/

  public void setProperties(
                BootstrapConfigProperties bcprops)
     throws BootstrapConfigException
  {
    if (bcprops == null)
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_NULL_PROPERTIES_ARG);

    this.bcprops = (BootstrapConfigProperties)bcprops.clone();
  }

  /**************************************************************************
  ** Get the bootstrap properties
  ** @return  Bootstrap properties
  **************************************************************************/

  public BootstrapConfigProperties getProperties()
  {
    return (BootstrapConfigProperties)bcprops.clone();
  }

  /**************************************************************************
  ** Set whether to force the writing of clear text passwords
  ** @param forcetext  true to force writing clear text passwords
  **************************************************************************/

  public void setForceText(
                boolean forcetext)
  {
    this.forcetext = forcetext;
  }

  /**************************************************************************
  ** Encode the master key as the text of box.txt
  ** @param key The key bytes
  ** @return The key as US-ASCII hex text
  ** @exception BootstrapConfigException if the key cannot be encoded
  **************************************************************************/

  public byte[] encodeKey(
                byte[] key)
     throws BootstrapConfigException
  {
    try
    {
      return BootstrapConfigCryptography.convertByteArrayToHexString(key).getBytes("US-ASCII");
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_KEY_ENCODE_FAILED, ex);
    }
  }

  /**************************************************************************
  ** Decode the text of box.txt back into the master key
  ** @param box The US-ASCII hex text
  ** @return The key bytes
  ** @exception BootstrapConfigException if the text is not a hex key
  **************************************************************************/

  public static byte[] decodeKey(
                byte[] box)
     throws BootstrapConfigException
  {
    try
    {
      return BootstrapConfigCryptography.convertHexStringToByteArray(new String(box, "US-ASCII"));
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_BOX_UNZIP, ex);
    }
  }

  /**************************************************************************
  ** Load the bootstrap properties from the specified jar stream
  ** @param is Input stream from the jar, or null for the defaults
  ** @exception BootstrapConfigException if the jar or its properties are invalid
  **************************************************************************/

  public void load(
                InputStream is)
     throws     BootstrapConfigException
  {
    byte[] props = null;
    byte[] box   = null;

    try
    {
      if (is != null)
      {
        JarInputStream jarin = new JarInputStream(is);
        JarEntry entry;

        while ((entry = jarin.getNextJarEntry()) != null)
        {
          if (entry.getName().equals(PROPERTIES_ENTRY))
            props = readEntry(jarin);
          else if (entry.getName().equals(KEY_ENTRY))
            box = readEntry(jarin);
        }

        if (props == null)
          throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_PROPS_JAR_INVALID);
      }
    }
    catch (ZipException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_ZIP_INVALID, ex);
    }
    catch (IOException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_IO_READ_EXCEPTION, ex);
    }

    // The stored password is decrypted with the stored key.
    BootstrapConfigPropertiesFile file =
      box == null ? new BootstrapConfigPropertiesFile()
                  : new BootstrapConfigPropertiesFile(decodeKey(box));

    file.load(props == null ? null : new ByteArrayInputStream(props));
    bcprops = file.getProperties();
  }

  /**************************************************************************
  ** Store the bootstrap properties as a jar to the specified stream, which
  ** is finished but left open
  ** @param os Output stream for the jar
  ** @exception BootstrapConfigException if the properties cannot be stored
  **************************************************************************/

  public void store(
                OutputStream os)
     throws     BootstrapConfigException
  {
    BootstrapConfigPropertiesFile file = new BootstrapConfigPropertiesFile();
    file.setProperties(bcprops);
    file.setForceText(forcetext);

    try
    {
      JarOutputStream jarout = new JarOutputStream(os);

      jarout.putNextEntry(new JarEntry(PROPERTIES_ENTRY));
      file.store(jarout);
      jarout.closeEntry();

      String key = bcprops.getKey();

      if (key != null)
      {
        jarout.putNextEntry(new JarEntry(KEY_ENTRY));
        jarout.write(encodeKey(BootstrapConfigCryptography.convertHexStringToByteArray(key)));
        jarout.closeEntry();
      }

      jarout.finish();
    }
    catch (IOException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_IO_WRITE_EXCEPTION, ex);
    }
  }

  /**************************************************************************
  ** Read the rest of the current entry
  ** @param is The stream positioned at the entry's data
  ** @return The entry's bytes
  ** @exception IOException if the entry cannot be read
  **************************************************************************/

  static byte[] readEntry(
                InputStream is)
     throws     IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int len;

    while ((len = is.read(buffer)) != -1)
      bytes.write(buffer, 0, len);

    return bytes.toByteArray();
  }
}
