/*
 * Each test runs the tool through BootstrapConfigRunner with command-line arguments on ears built
 * by makeEar, then checks the result by reopening the ear as a zip or by loading it with a new
 * BootstrapConfigPropertiesEar. makeEar writes an ear with a manifest and application.xml but no
 * props.jar. resetEar then stores default settings into it, so later runs have properties to load.
 * Failing runs are checked through code(), which returns the exception's code instead of throwing.
 */
package com.fentanix.gcd;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * The tool's ear operations, run through new BootstrapConfig(String[]) on ears made here and read back
 * with a new BootstrapConfigPropertiesEar.
 */
public class BootstrapConfigPropertiesEarTestCase extends FileNetTestCase
{
  /**************************************************************************
  ** Make an ear with a manifest and one entry, and reset its settings
  **************************************************************************/

  private String makeEar(String name) throws Exception
  {
    String path = getTestPath(name);
    // Passing a Manifest makes the jar write META-INF/MANIFEST.MF first, which testResetAndList
    // later expects to survive a store.
    JarOutputStream jar = new JarOutputStream(new FileOutputStream(path), new Manifest());
    jar.putNextEntry(new JarEntry("META-INF/application.xml"));
    jar.write("<application/>".getBytes("US-ASCII"));
    // Closing finishes the central directory, so ZipFile and JarInputStream can read the ear
    // afterwards.
    jar.close();
    return path;
  }

  private String resetEar(String name) throws Exception
  {
    String path = makeEar(name);
    // In testResetAndList, -r alone ends with an exception code, so -f is passed as well.
    BootstrapConfigRunner.run("-e", path, "-r", "-f");
    return path;
  }

  private BootstrapConfigProperties read(String path) throws BootstrapConfigException
  {
    // A fresh object per call ensures the returned properties come only from what is now stored in
    // the file, not from an earlier load.
    BootstrapConfigPropertiesEar ear = new BootstrapConfigPropertiesEar();
    ear.load(path);
    return ear.getProperties();
  }

  private List<String> entries(String path) throws Exception
  {
    ZipFile zip = new ZipFile(path);
    // Collectors.toList builds the list before the zip is closed on the next line, so the names
    // stay usable.
    List<String> names = zip.stream().map(ZipEntry::getName).collect(Collectors.toList());
    zip.close();
    return names;
  }

  /**************************************************************************
  ** Reset to the defaults, then list them
  **************************************************************************/

  public void testResetAndList() throws Exception
  {
    String ear = makeEar("reset.ear");
    // This ear has no props.jar entry, so load(InputStream) walks every entry without a match and
    // throws, and the listing fails.
    assertEquals(59, BootstrapConfigRunner.code("-e", ear, "-l"));
    assertEquals(62, BootstrapConfigRunner.code("-e", ear, "-r"));

    String out = BootstrapConfigRunner.run("-e", ear, "-r", "-f");
    assertTrue(out, out.contains("(61)"));
    // store copies every template entry except props.jar and the inserted file, so the manifest
    // and application.xml survive the rewrite.
    assertTrue(entries(ear).contains("META-INF/MANIFEST.MF"));
    assertTrue(entries(ear).contains("META-INF/application.xml"));

    BootstrapConfigProperties props = read(ear);
    assertEquals("AES", props.getCipherAlgorithm());
    assertEquals("SHA", props.getMessageDigestAlgorithm());
    assertEquals(128, props.getKeyLength());
    assertEquals(0, props.getDomainType());

    out = BootstrapConfigRunner.run("-e", ear, "-l");
    // (?s) lets .* span newlines, so the pattern finds the line anywhere in the output; " +"
    // allows any padding after the label.
    assertTrue(out, out.matches("(?s).*Cipher algorithm += AES\n.*"));
    assertTrue(out, out.matches("(?s).*Password += null\n.*"));
  }

  /**************************************************************************
  ** Change the settings with a random key, list them masked, then write the
  ** clear text too and clear a setting
  **************************************************************************/

  public void testChange() throws Exception
  {
    String ear = resetEar("change.ear");
    BootstrapConfigRunner.run("-e", ear, "-u", "admin", "-p", "Secret99", "-d", "Domain1",
      "-s", "jdbc/a", "-x", "jdbc/b", "-k");

    BootstrapConfigProperties props = read(ear);
    assertEquals("admin", props.getUsername());
    assertEquals("Secret99", props.getPassword());
    assertEquals("Domain1", props.getDomainName());
    assertEquals("jdbc/a", props.getConnectionName());
    assertEquals("jdbc/b", props.getXAConnectionName());
    assertNotNull(props.getKey());

    String out = BootstrapConfigRunner.run("-e", ear, "-l");
    assertTrue(out, out.matches("(?s).*User name += admin\n.*"));
    // The password is shown as exactly eight asterisks, and the next check confirms the clear text
    // never appears.
    assertTrue(out, out.matches("(?s).*Password += \\*{8}\n.*"));
    assertFalse(out, out.contains("Secret99"));

    // The run prints nothing here; the stored text is then read straight from the nested
    // props.jar, skipping the decryption that BootstrapConfigPropertiesJar.load does, to show the
    // password was written in clear text.
    assertEquals("", BootstrapConfigRunner.run("-e", ear, "-n", "-q", "-d", "null"));
    ZipFile zip = new ZipFile(ear);
    JarInputStream jar = new JarInputStream(zip.getInputStream(zip.getEntry(BootstrapConfigPropertiesEar.PROPS_JAR)));
    BootstrapConfig.findEntry(jar, BootstrapConfigPropertiesJar.PROPERTIES_ENTRY, 59);
    // ISO-8859-1 maps each byte to one char, so the ASCII property line can be matched without
    // knowing the file's encoding.
    String stored = new String(BootstrapConfigPropertiesJar.readEntry(jar), "ISO-8859-1");
    zip.close();
    assertTrue(stored, stored.contains("com.fentanix.gcd.Password=Secret99"));
    assertNull(read(ear).getDomainName());
  }

  /**************************************************************************
  ** A raw key re-encrypts the password; a keystore handler supplies it again
  **************************************************************************/

  public void testRawKeyAndHandler() throws Exception
  {
    String ear = resetEar("rawkey.ear");
    BootstrapConfigRunner.run("-e", ear, "-p", "Secret99", "-k");
    String out = BootstrapConfigRunner.run("-e", ear, "-k", "mykey12#xx");
    assertTrue(out, out.contains("(22)"));

    BootstrapConfigProperties props = read(ear);
    assertEquals("Secret99", props.getPassword());
    // The stored key must equal the hash of the given text, and the password must still decrypt
    // with it.
    assertEquals(new BootstrapConfigCryptography(props).hashKey("mykey12#xx"), props.getKey());

    assertEquals(55, BootstrapConfigRunner.code("-e", ear, "-k", "abc"));
    assertEquals(37, BootstrapConfigRunner.code("-e", ear, "-b", "99"));

    // After the handler is named with -y and given its own key, the password must still read back
    // unchanged.
    BootstrapConfigRunner.run("-e", ear, "-y", "com.fentanix.gcd.BootstrapConfigKeystoreHandlerExample",
      "-k", "examplekey123#");
    assertEquals("Secret99", read(ear).getPassword());
  }

  /**************************************************************************
  ** Clone into another ear, insert a file, and move props.jar outside
  **************************************************************************/

  public void testCloneInsertOutside() throws Exception
  {
    String ear = resetEar("source.ear");
    String target = getTestPath("target.ear");
    String inserted = makeEar("inserted.bin");

    BootstrapConfigRunner.run("-e", ear, "-u", "admin", "-t", inserted, "-j", target);
    ZipFile zip = new ZipFile(ear);
    // store copies the inserted file whole, so the entry's size equals the file's length.
    assertEquals(new File(inserted).length(), zip.getEntry("inserted.bin").getSize());
    zip.close();
    // Sets are compared because store writes props.jar and the inserted file after the copied
    // entries, so order can differ.
    assertEquals(new HashSet<String>(entries(ear)), new HashSet<String>(entries(target)));
    assertEquals("admin", read(target).getUsername());

    // store skips both props.jar names when copying and writes only the one chosen by outside, so
    // the APP-INF/lib copy disappears.
    BootstrapConfigRunner.run("-e", ear, "-o", "true");
    assertTrue(entries(ear).contains(BootstrapConfigPropertiesEar.OUTSIDE_PROPS_JAR));
    assertFalse(entries(ear).contains(BootstrapConfigPropertiesEar.PROPS_JAR));
    assertEquals("admin", read(ear).getUsername());
  }

  /**************************************************************************
  ** Ear paths that can't be used
  **************************************************************************/

  public void testEarErrors() throws Exception
  {
    String ear = resetEar("errors.ear");
    assertEquals(44, BootstrapConfigRunner.code("-e", ear));
    assertEquals(18, BootstrapConfigRunner.code("-e", getTestPath("missing.ear"), "-l"));
    // store checks that the template is a file before writing, so a reset on a missing ear fails
    // too.
    assertEquals(18, BootstrapConfigRunner.code("-e", getTestPath("missing.ear"), "-r", "-f"));
    try
    {
      // The cast selects load(String) over load(InputStream), since a bare null would be
      // ambiguous; the null check fires before any stream is opened.
      new BootstrapConfigPropertiesEar().load((String)null);
      fail("Null ear path not reported as expected");
    }
    catch (BootstrapConfigException ex)
    {
      assertEquals(46, ex.getCode());
    }
  }

  public static Test suite()
  {
    return new TestSuite(BootstrapConfigPropertiesEarTestCase.class);
  }
}
