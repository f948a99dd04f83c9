package com.fentanix.gcd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * An ear file whose bootstrap properties are held in its props.jar entry, either in APP-INF/lib
 * or, when outside is set, at the top level of the ear.
 */
public class BootstrapConfigPropertiesEar
{
  public  final static String PROPS_JAR         = "APP-INF/lib/props.jar";
  public  final static String OUTSIDE_PROPS_JAR = "props.jar";

  /**************************************************************************
  ** Private instance data
  **************************************************************************/

  private BootstrapConfigPropertiesJar jar = new BootstrapConfigPropertiesJar();
  private String  earPath;
  private String  originalEar;
  private String  insertedFile;
  private boolean outside;

  /**************************************************************************
  ** Get the props.jar held by this ear
  ** @return The props.jar
  **************************************************************************/

  public BootstrapConfigPropertiesJar getJar()
  {
    return jar;
  }

  /**************************************************************************
  ** Get the bootstrap properties
  ** @return  Bootstrap properties
  ** @exception BootstrapConfigException if the properties cannot be obtained
  **************************************************************************/

  public BootstrapConfigProperties getProperties()
     throws BootstrapConfigException
  {
    return jar.getProperties();
  }

  /**************************************************************************
  ** Set the bootstrap properties
  ** @param bcprops Bootstrap properties
  ** @exception BootstrapConfigException if the properties are invalid
  **************************************************************************/

  public void setProperties(
                BootstrapConfigProperties bcprops)
     throws BootstrapConfigException
  {
    jar.setProperties(bcprops);
  }

  public void setForceText(
                boolean forcetext)
  {
    jar.setForceText(forcetext);
  }

  public void setOutside(
                boolean outside)
  {
    this.outside = outside;
  }

  public boolean getOutside()
  {
    return outside;
  }

  public void setInsertedFile(
                String insertedFile)
  {
    this.insertedFile = insertedFile;
  }

  /**************************************************************************
  ** Set the ear used as the template when storing
  ** @param originalEar Path of the template ear
  **************************************************************************/

  public void setOriginalEar(
                String originalEar)
  {
    this.originalEar = originalEar;
  }

  /**************************************************************************
  ** Load the bootstrap properties from the specified ear file
  ** @param earPath Path of the ear
  ** @exception BootstrapConfigException if the ear or its properties are invalid
  **************************************************************************/

  public void load(
                String earPath)
     throws     BootstrapConfigException
  {
    if (earPath == null)
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_NULL_EAR_PATH);

    this.earPath = earPath;

    InputStream is;
    try
    {
      is = new FileInputStream(earPath);
    }
    catch (IOException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_EAR_NOT_FOUND, earPath);
    }

    try
    {
      load(is);
    }
    finally
    {
      try
      {
        is.close();
      }
      catch (IOException ex)
      {
        // Nothing more is read from it
      }
    }
  }

  /**************************************************************************
  ** Load the bootstrap properties from the specified ear stream
  ** @param is Input stream from the ear, or null for the defaults
  ** @exception BootstrapConfigException if the ear or its properties are invalid
  **************************************************************************/

  public void load(
                InputStream is)
     throws     BootstrapConfigException
  {
    if (is == null)
    {
      jar.load(null);
      return;
    }

    try
    {
      JarInputStream jarin = new JarInputStream(is);
      JarEntry entry;

      while ((entry = jarin.getNextJarEntry()) != null)
      {
        if (entry.getName().equals(PROPS_JAR) || entry.getName().equals(OUTSIDE_PROPS_JAR))
        {
          outside = entry.getName().equals(OUTSIDE_PROPS_JAR);
          jar.load(jarin);
          return;
        }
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

    throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_PROPS_JAR_INVALID, earPath);
  }

  /**************************************************************************
  ** Store the bootstrap properties into the ear loaded from
  ** @param bcprops Bootstrap properties
  ** @exception BootstrapConfigException if the ear cannot be written
  **************************************************************************/

  public void store(
                BootstrapConfigProperties bcprops)
     throws     BootstrapConfigException
  {
    setProperties(bcprops);
    store(earPath);
  }

  /**************************************************************************
  ** Store the bootstrap properties into the specified ear, copying every
  ** other entry from the original ear, or else from the ear itself
  ** @param earPath Path of the ear to write
  ** @exception BootstrapConfigException if the ear cannot be written
  **************************************************************************/

  public void store(
                String earPath)
     throws     BootstrapConfigException
  {
    if (earPath == null)
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_NULL_EAR_PATH);

    String template = originalEar != null ? originalEar : earPath;

    if (!new File(template).isFile())
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_EAR_NOT_FOUND, template);

    File target = new File(earPath).getAbsoluteFile();
    String inserted = insertedFile == null ? null : new File(insertedFile).getName();
    File temp = null;

    try
    {
      temp = File.createTempFile("bsc", ".ear", target.getParentFile());

      ZipFile zip = new ZipFile(template);
      ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(temp));

      try
      {
        Enumeration entries = zip.entries();

        while (entries.hasMoreElements())
        {
          ZipEntry entry = (ZipEntry)entries.nextElement();
          String name = entry.getName();

          if (name.equals(PROPS_JAR) || name.equals(OUTSIDE_PROPS_JAR) || name.equals(inserted))
            continue;

          zipout.putNextEntry(new ZipEntry(name));
          copy(zip.getInputStream(entry), zipout);
          zipout.closeEntry();
        }

        zipout.putNextEntry(new ZipEntry(outside ? OUTSIDE_PROPS_JAR : PROPS_JAR));
        jar.store(zipout);
        zipout.closeEntry();

        if (inserted != null)
        {
          zipout.putNextEntry(new ZipEntry(inserted));
          copy(new FileInputStream(insertedFile), zipout);
          zipout.closeEntry();
        }
      }
      finally
      {
        zip.close();
        zipout.close();
      }

      if (target.exists() && !target.delete())
        throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_CANT_DELETE_OLD_EAR, target.getPath());

      if (!temp.renameTo(target))
        throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_CANT_MOVE_NEW_EAR, target.getPath());
    }
    catch (IOException ex)
    {
      throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_IO_WRITE_EXCEPTION, ex);
    }
    finally
    {
      // Once moved into place, the temporary file no longer exists.
      if (temp != null)
        temp.delete();
    }
  }

  /**************************************************************************
  ** Copy a stream to the ear being written, closing the input
  **************************************************************************/

  private void copy(
                InputStream is,
                OutputStream os)
     throws     IOException
  {
    try
    {
      os.write(BootstrapConfigPropertiesJar.readEntry(is));
    }
    finally
    {
      is.close();
    }
  }
}
