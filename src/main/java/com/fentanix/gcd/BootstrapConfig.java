package com.fentanix.gcd;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * This class serves as the container for the standalone BootstrapConfig.jar
 * tool, and contains the central method main().
 */
public class BootstrapConfig {

	/** The application's copyright and version. */
	public static final String COPYRIGHT =
		"CEMP GCD Bootstrap Configuration Utility v1.1"
		+"\nCopyright (c) 2005-2013 Acme Software Ltd."
		+"\nAll Rights Reserved Worldwide.";

	/** The filename of the options message resource bundle. */
	public static final String OPTIONS = "options";

	/** The base character within a property name that identifies the fact that
	 * it represents a potential option.
	 */
	private static final String FIELD_OPTION = "OPTION_";
	
	/** The option used to display the application usage. */
	public static final char OPTION_HELP = 'h';

	/** The option used to display the application version and copyright. */
	public static final char OPTION_VERSION = 'v';

	/** The option used to specify the application server type. */
	public static final char OPTION_APPSERVER = 'a';

	/** The option used to turn on debugging. */
	public static final char OPTION_DEBUG = 'z';

	/** The option used to specify the domain name. */
	public static final char OPTION_DOMAIN = 'd';

	/** The option used to reset the bootstrap properties. */
	public static final char OPTION_RESET = 'r';

	/** The option used to specify the datasource name. */
	public static final char OPTION_DATASOURCE = 's';

	/** The option used to specify the xa datasource name. */
	public static final char OPTION_XADATASOURCE = 'x';

	/** The option used to specify the JDBC username. */
	public static final char OPTION_USERNAME = 'u';

	/** The option used to specify the JDBC password. */
	public static final char OPTION_PASSWORD = 'p';

	/** The option used to specify the configuration manager ear file. */
	public static final char OPTION_EAR = 'e';

	/** The option used to specify whether or not to list the current bootstrap config. */
	public static final char OPTION_LIST = 'l';

	/** The option used to specify the key which is used in encrypting the password. */
	public static final char OPTION_KEY = 'k';

	/** The option to force an operation. */
	public static final char OPTION_FORCE = 'f';

	/** The option to force text encoding of the outer ear. */
	public static final char OPTION_FORCETEXT = 'n';

	/** The option specifying the key length. */
	public static final char OPTION_KEY_LENGTH = 'b';

	/** The option specifying the cipher algorithm. */
	public static final char OPTION_CIPHER = 'c';

	/** Option turning on quiet mode. */
	public static final char OPTION_QUIET = 'q';

	/** Option specifying where to put EJBs and/or app.xml file. */
	public static final char OPTION_OUTSIDE = 'o';

	/** The option specifying a file to insert into the ear. */
	public static final char OPTION_INSERT = 't';
	
	/** The option specifying the digest provider. */
	public static final char OPTION_DIGEST_PROVIDER = 'g';
	
	/** The option specifying the digest algorithm. */
	public static final char OPTION_DIGEST = 'm';

	/** The option specifying the cipher provider. */
	public static final char OPTION_CIPHER_PROVIDER = 'i';

	/** The option specifying the key file or handler. */
	public static final char OPTION_KEYSTORE_HANDLER = 'y';

	/** The option specifying the target outer ear to clone. */
	public static final char OPTION_TARGET_EAR = 'j';

	/** The option specifying the product name. */
	public static final char OPTION_PRODUCT_NAME = 'N';
	
	/** The option specifying the product version. */
	public static final char OPTION_PRODUCT_VERSION = 'V';
	
	/** The option specifying the product GUID. */
	public static final char OPTION_PRODUCT_GUID = 'G';
	
	/** The option specifying the product instance. */
	public static final char OPTION_PRODUCT_INSTANCE = 'I';

	/** The option specifying the domain type. */
	public static final char OPTION_DOMAIN_TYPE = 'T';

	/** The option used to generate a system key. */
	public static final char OPTION_SYSTEM_KEY = 'K';

	/** The option used to specify the master key. */
	public static final char OPTION_MASTER_KEY = 'M';

	/** The option used to encrypt the password. */
	public static final char OPTION_ENCRYPT_PASSWORD = 'P';
	
	/** The container for the GCD global properties. */
	private static BootstrapConfigProperties global;
	
	/** The command-line options, as determined from the resource bundle. */
	private Options options;
	
	/** Whether or not to exit the JVM when done. */
	private boolean exit;
	
	/** Whether or not to print the stack trace when an error occurs. Set by --debug option, default is false. */
	private boolean debug;
	
	/** Whether or not to force the reset. Set by --force option, default is false. */
	private boolean force;
	
	/** Whether or not to print out the success message. Set by --quiet option, default is false (i.e. print). */
	private boolean quiet;

	/** Whether or not to force text encoding of the outer ear. Set by --forcetext option, default is false. */
	private boolean forcetext;

	private boolean systemkey;
	
	/**
	 * Constructor.
	 * 
	 * @param args The command-line arguments from main().
	 * @param exit Should we exit the JVM when done.
	 */
	public BootstrapConfig(String[] args, boolean exit) {
		this.exit = exit;
		this.options = null;
		try {
			setupOptions();
		} catch(BootstrapConfigException ex) {
			// Option setup runs before parseArgs can read --debug, so debug is forced on here to
			// get the stack trace.
			debug = true;
			displayException(ex);
			return;
		}
		
		// When exit is true, displayException and the help branch end the JVM with the exception's
		// code, so the exit(0) below is reached only after success.
		try {
			parseArgs(args, System.out);
		} catch(BootstrapConfigException ex) {
			// Usage errors print the help text instead of the error message. A failure while
			// building that text is reported in its place.
			if(ex.getDisplayHelp()) {
				try {
					displayHelp(System.out);
					if(exit) {
						System.exit(ex.getCode());
					}
				} catch(BootstrapConfigException ex2) {
					displayException(ex2);
				}
			} else {
				displayException(ex);
			}
		}
		
		if(exit) {
			System.exit(0);
		}
	}

	/**
	 * Trivial Constructor.
	 * 
	 * @param args The command-line arguments from main().
	 */
	public BootstrapConfig(String[] args) throws BootstrapConfigException {
		// Unlike the other constructor, errors propagate to the caller and the JVM is never
		// exited.
		exit = false;
		options = null;
		setupOptions();
		parseArgs(args, System.out);
	}

	/**
	 * Load the global bootstrap properties, from the outer ear, the class path
	 * or a properties file in user.dir, caching the result.
	 * 
	 * @return The global bootstrap properties.
	 * @exception BootstrapConfigException No bootstrap properties could be loaded.
	 */
	public static BootstrapConfigProperties getGlobalProperties()
		throws BootstrapConfigException {
		
		// The result is cached in a static field, so every later call returns the same object,
		// including any changes callers have made to it.
		if(global != null) {
			return global;
		}
		
		InputStream is = null;
		BootstrapConfigPropertiesEar ear =
			new BootstrapConfigPropertiesEar();
		URL url = null;
		boolean loaded = false;
		Exception lastError = null;

		// Enumerate all CEMPBoot.properties resources from the entire class path
		URL localUrl = null;
		try {
			// Every classpath match is visited, and for each kind the last match wins. A match
			// inside an archive (its path contains "!") is kept as a fallback. A plain file
			// outside the named outer ear replaces it below.
			Enumeration en = BootstrapConfig.class.getClassLoader().getResources("CEMPBoot.properties");
			while(en.hasMoreElements()) {
				URL urlx = (URL)en.nextElement();
				if(urlx.getFile() != null) {
					// Check whether the resource is inside a jar
					if (urlx.getFile().indexOf("!") != -1) {
						// We will go about this one later as a last resort
						url = urlx;
					} else {
						// Also keep going through looking for any properties file that doesn't look like the outer EAR.
						// If we find such a properties file, then we will use it instead of the one from the outer ear.
						if( urlx.getFile().indexOf("Engine-liberty.ear") == -1 ) {
							localUrl = urlx;
						}
					}
				}
			}
		} catch(Exception ex) {
			lastError = ex;
		}
		
		// We might have found both a jar based properties file and a local file system based properties file.
		// In that case we will always use the local one.
		if(localUrl != null) {
			url = localUrl;
		}
		
		if(url != null) {
			String filen = url.getFile().trim();
			System.out.println("INFO - props.jar raw path - " + filen);
			// Strips a six-character "file:/" or "file:\" prefix, e.g.
			// "file:/C:/app/x.ear!/CEMPBoot.properties" becomes
			// "C:/app/x.ear!/CEMPBoot.properties".
			if( (filen.length()  >= 6 && filen.substring(0, 6).equalsIgnoreCase("file:/")) ||
				(filen.length()  >= 6 && filen.substring(0, 6).equalsIgnoreCase("file:\\")) ) {
				filen = filen.substring(6);
				System.out.println("INFO - stripped file protocol from props.jar path - " + filen);
			}
			// A path that is not a drive path like "C:/..." and has no leading separator lost its
			// root to the strip above. So "opt/app/x.ear!/..." becomes "/opt/app/x.ear!/...".
			// Paths of two characters or fewer are left as they are.
			if(filen.length() > 2 && !(filen.charAt(1) == ':' && (filen.charAt(2) == '/' || filen.charAt(2) == '\\')) &&
				filen.charAt(0) != '/' && filen.charAt(0) != '\\' ) {
				filen = "/" + filen;
				System.out.println("INFO - added a leading slash to props.jar path - " + filen);
			}
			// The last "!" separates the archive file from the entry inside it, and only the
			// archive part is opened.
			int pos = filen.lastIndexOf("!");
			
			if(pos != -1) {
				is = null;
				String fileName = filen.substring(0, pos);
				try {
					is = new FileInputStream(fileName);
				} catch (FileNotFoundException ex) {
					// Perhaps we need to do some decoding of the path. However we will do this last, only 
					// if the original path attempt failed.
					try {
						// URL decoding is tried only after the raw path fails, so a file whose
						// real name contains "%" sequences still opens. On a second failure, the
						// first FileNotFoundException is the one recorded.
						fileName = URLDecoder.decode(fileName, "UTF-8");
						is = new FileInputStream(fileName);
					} catch(Exception x) {
						lastError = ex;
						ex.printStackTrace(System.out);
					}
				} 
				if (is != null) {
					try {
						// Success here marks the archive method as loaded, which skips the
						// properties-file fallback below.
						ear.getJar().load(is);
						loaded = true;
						System.out.println("INFO - loaded bootstrap properties from EAR file (" + url.getFile() + ")");
					} catch (BootstrapConfigException ex) {
						lastError = ex;
						ex.printStackTrace(System.out);
					}
				}
			} else {
				lastError =
					new Exception("! character not found in zip file path "
						+url.getFile(), lastError);
			}
		} else {
			// With no CEMPBoot.properties on the classpath at all, the properties archive is
			// looked for as a resource instead.
			try {
				is =
					BootstrapConfig.class.getClassLoader().getResourceAsStream(
						"APP-INF/lib/props.jar");
			} catch(Exception ex) {
				lastError = ex;
			}
			if(is != null) {
				try {
					ear.getJar().load(is);
					loaded = true;
				} catch(BootstrapConfigException ex) {
					lastError = ex;
				}
			}
		}
		
		// If we were NOT able to use the JAR method
		// We will revert to trying to use the PROPERTIES
		// file method.
		try {
			if(!loaded) {
				is =
					BootstrapConfig.class.getClassLoader().getResourceAsStream(
						"CEMPBoot.properties");
				if(is == null) {
					throw new Exception("Failed retrieving resource from EAR file: "
						+ "CEMPBoot.properties");
				}

				// The properties-file method also needs the key resource. If either resource is
				// missing, this method is abandoned and its message becomes the last recorded
				// error.
				InputStream kis =
					BootstrapConfig.class.getClassLoader().getResourceAsStream(
						"box.txt");
				if(kis == null) {
					throw new Exception("Failed retrieving resource from EAR file: "
						+ "box.txt");
				}

				// Reads the whole key resource in 1024-byte chunks, then trims to the bytes
				// actually read. For example, 2500 bytes arriving as 1024, 1024 and 452 leave pos
				// at 2500 and keyBytes 2500 bytes long.
				byte[] buffer = new byte[(1024 * 1024)];
				DataInputStream dis = new DataInputStream(kis);
				int pos = 0;
				int len = dis.read(buffer, 0, 1024);
				while(len != -1) {
					pos += len;
					len = dis.read(buffer, pos, 1024);
				}
				dis.close();
				byte[] keyBytes = new byte[pos];
				System.arraycopy(buffer, 0, keyBytes, 0, pos);

				byte[] dkey = BootstrapConfigPropertiesJar.decodeKey(keyBytes);

				BootstrapConfigPropertiesFile pfile =
					new BootstrapConfigPropertiesFile(dkey);

				pfile.load(is);
				global = pfile.getProperties();
				loaded = true;
				
			} else {
				global = ear.getProperties();
			}
		} catch(Exception e) {
			lastError = e;
		}
		
		// If neither method produced properties, the ear object's own properties become the base,
		// so the user.dir file below has something to merge into.
		if( global == null ) {
			global = ear.getProperties();
		}
		
		// The password from the earlier source is set aside and cleared so the user.dir merge
		// below can be told apart. If that file supplies its own non-default password it wins;
		// otherwise this saved value is put back at the end.
		String password = global.getPassword();
		global.setPassword(null);
		
		// A CEMPBoot.properties in the working directory is layered over whatever was loaded
		// above, and on its own is enough to count as loaded.
		File file = new File(System.getProperty("user.dir"), "CEMPBoot.properties");
		System.out.println("INFO - attempting to load bootstrap properties file from user.dir ("+System.getProperty("user.dir")+")");
		if(file.exists()) {
			if(file.canRead()) {
				is = null;
				try {
					is = new FileInputStream(file);
				} catch (FileNotFoundException ex) {
					lastError = ex;
					ex.printStackTrace(System.out);
				}
				if (is != null) {
					BootstrapConfigPropertiesFile pfile =
						new BootstrapConfigPropertiesFile();
					pfile.setProperties(global);
					pfile.load(is);
					global = pfile.getProperties();
					loaded = true;
					System.out.println("INFO - loaded bootstrap properties from user.dir ("+System.getProperty("user.dir")+")");
				}
			}
		}
		
		// The last recorded error is printed even when a later source succeeded, as a record of
		// the attempts that were skipped.
		if(lastError != null) {
			System.out.println(lastError);
		}
		if(!loaded) {
			// Clearing the cache on failure makes the next call retry every source instead of
			// returning a partly built object.
			global = null;
			System.out.println("ERROR - unable to find and/or load a bootstrap properties file, try adding one to your user.dir ("+System.getProperty("user.dir")+")");
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_PROPS_INVALID, lastError);
		}

		// A missing key is replaced by a built-in default, with a warning.
		if(global.getKey() == null) {
			global.setRawKey("<default-master-key-01>");
			System.out.println("WARNING - master key not found, using default instead");
		}
		// The saved password is restored only when the merged result has none or still holds the
		// file default, so an explicit password from user.dir is never overwritten.
		if(global.getPassword() != null) {
			if(global.getPassword().equals(BootstrapConfigPropertiesFile.DEFAULT_PASSWORD)) {
				if(password != null) {
					global.setPassword(password);
				}
			}
		} else {
			global.setPassword(password);
		}
		
		return global;
	}
	
	/**
	 * Return the specified message from the specified resource bundle.
	 * 
	 * @param key The tag for the message.
	 * @param bundlename The filename of the bundle to query.
	 * @return The message.
	 * @exception BootstrapConfigException If the message cannot be found or if the paramter was null.
	 */
	private String getMessage(String key, String bundlename)
		throws BootstrapConfigException {
		
		// A null key fails with code 49 before any bundle lookup. A missing bundle gives 28, and a
		// missing key gives 43 with the key attached as source.
		if(key == null) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_NULL_MESSAGE_KEY);
		}
		
		ResourceBundle bundle;
		try {
			bundle = ResourceBundle.getBundle(bundlename);
		} catch (MissingResourceException ex) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_IO_READ_EXCEPTION, ex);
		}
		
		try {
			return bundle.getString(key);
		} catch (MissingResourceException ex) {
			BootstrapConfigException bce =
				new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_MESSAGE, ex);
			bce.setSource(key);
			throw bce;
		}
	}

	/**
	 * Setup the command line options from the stored resource bundle.
	 * 
	 * @exception BootstrapConfigException An option message could not be loaded.
	 */
	private void setupOptions() throws BootstrapConfigException {		
		
		// OptionBuilder keeps its settings in static state until create() is called. Each
		// hasArg/withLongOpt group must therefore end in create() before the next option starts.
		this.options = new Options();
		
		/** App Server Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"appserver"
			);
		options.addOption(OptionBuilder.create(OPTION_APPSERVER));
				
		/** Cipher Override Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"cipher"
			);
		options.addOption(OptionBuilder.create(OPTION_CIPHER));
		/** Cipher Provider Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"cprovider"
			);
		options.addOption(OptionBuilder.create(OPTION_CIPHER_PROVIDER));
				
		/** DataSource Override Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"datasource"
			);
		options.addOption(OptionBuilder.create(OPTION_DATASOURCE));

		/** Debug Override Option. */
		OptionBuilder.withLongOpt(
			"debug"
			);
		options.addOption(OptionBuilder.create(OPTION_DEBUG));

		/** Digest Overide Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"digest"
			);
		options.addOption(OptionBuilder.create(OPTION_DIGEST));
		/** Digest Provider Overide Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"dprovider"
			);
		options.addOption(OptionBuilder.create(OPTION_DIGEST_PROVIDER));

		/** Domain Override Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"domain"
			);
		options.addOption(OptionBuilder.create(OPTION_DOMAIN));
		
		/** EAR Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"ear"
			);
		options.addOption(OptionBuilder.create(OPTION_EAR));
		
		/** Force Option. */
		OptionBuilder.withLongOpt(
			"force"
			);
		options.addOption(OptionBuilder.create(OPTION_FORCE));

		/** ForceText Option. */
		OptionBuilder.withLongOpt(
			"forcetext"
			);
		options.addOption(OptionBuilder.create(OPTION_FORCETEXT));

		/** Help Option. */
		OptionBuilder.withLongOpt(
			"help"
			);
		options.addOption(OptionBuilder.create(OPTION_HELP));

		/** Inserted File Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"insert"
			);
		options.addOption(OptionBuilder.create(OPTION_INSERT));
		
		/** Key Option. */
		OptionBuilder.hasOptionalArg();
		OptionBuilder.withLongOpt(
			"key"
			);
		options.addOption(OptionBuilder.create(OPTION_KEY));
		/** Keystore Handler Overide Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"handler"
			);
		options.addOption(OptionBuilder.create(OPTION_KEYSTORE_HANDLER));
		
		/** Key Length Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"keylength"
			);
		options.addOption(OptionBuilder.create(OPTION_KEY_LENGTH));
		
		/** List Option. */
		OptionBuilder.withLongOpt(
			"list"
			);
		options.addOption(OptionBuilder.create(OPTION_LIST));

		/** Outside Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"outside"
			);
		options.addOption(OptionBuilder.create(OPTION_OUTSIDE));
		
		/** Password Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"password"
			);
		options.addOption(OptionBuilder.create(OPTION_PASSWORD));
		
		/** Quiet Option. */
		OptionBuilder.withLongOpt(
			"quiet"
			);
		options.addOption(OptionBuilder.create(OPTION_QUIET));
		
		/** Reset Option. */
		OptionBuilder.withLongOpt(
			"reset"
			);
		options.addOption(OptionBuilder.create(OPTION_RESET));
		
		/** Target EAR Option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"targetear"
			);
		options.addOption(OptionBuilder.create(OPTION_TARGET_EAR));
		
		/** The username option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"username"
			);
		options.addOption(OptionBuilder.create(OPTION_USERNAME));

		/** The version option. */
		OptionBuilder.withLongOpt(
			"version"
			);
		options.addOption(OptionBuilder.create(OPTION_VERSION));
		
		/** The xadatasource option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"xadatasource"
			);
		options.addOption(OptionBuilder.create(OPTION_XADATASOURCE));
		
		/** The productName option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"productName"
			);
		options.addOption(OptionBuilder.create(OPTION_PRODUCT_NAME));

		/** The productVersion option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"productVersion"
			);
		options.addOption(OptionBuilder.create(OPTION_PRODUCT_VERSION));

		/** The productGuid option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"productGuid"
			);
		options.addOption(OptionBuilder.create(OPTION_PRODUCT_GUID));

		/** The productInstance option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"productInstance"
			);
		options.addOption(OptionBuilder.create(OPTION_PRODUCT_INSTANCE));

		/** The domainType option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"domainType"
			);
		options.addOption(OptionBuilder.create(OPTION_DOMAIN_TYPE));

		/** The master key option. */
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(
			"MasterKey"
			);
		options.addOption(OptionBuilder.create(OPTION_MASTER_KEY));

		/** The system key option. */
		OptionBuilder.withLongOpt(
			"systemkey"
			);
		options.addOption(OptionBuilder.create(OPTION_SYSTEM_KEY));

		/** Encrypt Password Option. */
		OptionBuilder.withLongOpt(
			"EncryptPassword"
			);
		options.addOption(OptionBuilder.create(OPTION_ENCRYPT_PASSWORD));

		// Each option is rebuilt with its text from the options bundle. Keys are "OPTION_" plus
		// the upper-cased long name. For example, "keylength" looks up OPTION_KEYLENGTH_DESC and,
		// since it takes an argument, OPTION_KEYLENGTH_ARG. Any missing key aborts setup.
		Options options2 = new Options();
		
		Iterator iter = options.getOptions().iterator();
		while(iter.hasNext()) {
			Option option = (Option)iter.next();
			// Locale.ENGLISH keeps the upper-casing independent of the default locale, so long
			// names containing "i" always map to the same bundle keys.
			String key = FIELD_OPTION + option.getLongOpt().toUpperCase(Locale.ENGLISH) + "_";
			String desc = getMessage(key + "DESC", OPTIONS);
			Option option2 = new Option(
				option.getOpt(),
				option.getLongOpt(),
				option.hasArg(),
				desc);
			// The optional-argument flag is not part of the constructor and has to be copied
			// separately, or -k would require a value.
			if(option.hasOptionalArg()) {
				option2.setOptionalArg(true);
			}
			if(option2.hasArg()) {
				option2.setArgName( getMessage(key + "ARG", OPTIONS) );
			}
			options2.addOption(option2);
		}
		
		options = options2;
	}
	
	/**
	 * @param key The option character.
	 * @return The arg name for the option.
	 * @exception BootstrapConfigException the requested option doesn't exist.
	 */
	private String getOptionArg(char key) throws BootstrapConfigException {
		// Unknown option characters fail with code 26. The arg name comes from the bundle, not
		// from the Option.
		Option option = options.getOption(String.valueOf(key));
		if(option == null) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_INVALID_OPTION_CODE);
		}
		
		return getMessage(new StringBuffer(FIELD_OPTION).append(
				option.getLongOpt().toUpperCase(Locale.ENGLISH)).append("_ARG").toString(), OPTIONS);
	}
	
	/**
	 * @param key The option character.
	 * @return The description arg name for the option.
	 * @exception BootstrapConfigException the requested option doesn't exist.
	 */
	private String getOptionDesc(char key) throws BootstrapConfigException {
		Option option = options.getOption(String.valueOf(key));
		if(option == null) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_INVALID_OPTION_CODE);
		}
		
		return option.getDescription();
	}
	
	/**
	 * @param key The option character.
	 * @return The option specified as a usage item.
	 * @exception BootstrapConfigException the requested option doesn't exist.
	 */
	private String getOptionBlock(char key) throws BootstrapConfigException {
		
		// For example, key 'b' with bundle arg name "bits" gives " [-b bits]". The leading space
		// separates consecutive blocks.
		return new StringBuffer(" [-").append(key).append(" ").append(getOptionArg(key)).append("]")
			.toString();
	}

	/**
	 * @param key The option character.
	 * @return The option specified as a usage item.
	 * @exception BootstrapConfigException the requested option doesn't exist.
	 */
	private String getOptionalOptionBlock(char key) throws BootstrapConfigException {
		
		// Same as getOptionBlock with the argument itself bracketed, e.g. " [-k [key]]".
		return new StringBuffer(" [-").append(key).append(" [").append(getOptionArg(key)).append("]]")
			.toString();
	}
	
	/**
	 * Get the application's usage.
	 * 
	 * @return The usage message.
	 * @exception BootstrapConfigException Problem pulling text from the properties file.
	 */
	private String getUsage() throws BootstrapConfigException {
		
		StringBuffer
			usage = new StringBuffer();

		usage.append(getMessage("USAGE_PHRASE", OPTIONS) + ": \n");
		usage.append("  java -jar BootstrapConfig.jar ...\n");
		usage.append("    -" + OPTION_HELP + " \n");
		usage.append("    -" + OPTION_VERSION + " \n");
		usage.append("    -" + OPTION_SYSTEM_KEY + " -" + OPTION_KEY_LENGTH + " " + getOptionArg(OPTION_KEY_LENGTH) + " -" + OPTION_CIPHER + " " +
			getOptionArg(OPTION_CIPHER) + " \n");
		usage.append("    -" + OPTION_ENCRYPT_PASSWORD + " -" + OPTION_MASTER_KEY + " " + getOptionArg(OPTION_MASTER_KEY) +
			" -" + OPTION_KEY_LENGTH + " " + getOptionArg(OPTION_KEY_LENGTH) + " -" + OPTION_CIPHER + " " +
			getOptionArg(OPTION_CIPHER) + " -" + OPTION_PASSWORD + " " + getOptionArg(OPTION_PASSWORD) + " \n");
		usage.append("    -" + OPTION_EAR + " " + getOptionArg(OPTION_EAR) + " -" + OPTION_LIST + " \n");
		// The chars join as text because a String is already on their left, giving "-rf". Placed
		// first in an expression, two chars would be added as numbers.
		usage.append("    -" + OPTION_EAR + " " + getOptionArg(OPTION_EAR) + " -" + OPTION_RESET + OPTION_FORCE + " \n");
		usage.append("    -" + OPTION_EAR + " " + getOptionArg(OPTION_EAR) + " -" + OPTION_TARGET_EAR + " " + getOptionArg(OPTION_TARGET_EAR) + " \n");

		// Continuation marker used to wrap the long last usage line.
		String newline = " ...\n           ";
		
		usage.append("    -" + OPTION_EAR + " " + getOptionArg(OPTION_EAR)
			+ " [-" + OPTION_FORCE + OPTION_FORCETEXT + OPTION_QUIET + "]"
			);
		usage.append(getOptionBlock(OPTION_KEY_LENGTH));
		usage.append(getOptionBlock(OPTION_CIPHER));
		usage.append(newline);
		usage.append(getOptionBlock(OPTION_DIGEST_PROVIDER));
		usage.append(getOptionBlock(OPTION_CIPHER_PROVIDER));
		usage.append(getOptionalOptionBlock(OPTION_KEY));
		usage.append(getOptionBlock(OPTION_DIGEST));
		usage.append(newline);
		usage.append(getOptionBlock(OPTION_PASSWORD));		
		usage.append(getOptionBlock(OPTION_DATASOURCE));
		usage.append(getOptionBlock(OPTION_USERNAME));
		usage.append(getOptionBlock(OPTION_XADATASOURCE));
		usage.append(newline);		
		usage.append(getOptionBlock(OPTION_KEYSTORE_HANDLER));		
	
		usage.append(getOptionBlock(OPTION_OUTSIDE));
		usage.append(getOptionBlock(OPTION_TARGET_EAR));
		usage.append(newline);

		usage.append(getOptionBlock(OPTION_PRODUCT_NAME));
		usage.append(getOptionBlock(OPTION_PRODUCT_VERSION));
		usage.append(getOptionBlock(OPTION_PRODUCT_GUID));
		usage.append(getOptionBlock(OPTION_PRODUCT_INSTANCE));
		usage.append(newline);
		usage.append(getOptionBlock(OPTION_DOMAIN_TYPE));
		
		usage.append("\n");
		
		return usage.toString();
	}
	
	/**
	 * Display the application options.
	 * 
	 * @param ps Where to display the options.
	 * @exception BootstrapConfigException Problem pulling text from the properties file.
	 */
	private void displayOptions(PrintStream ps) throws BootstrapConfigException {
		
		ArrayList list = new ArrayList();
		
		Iterator iter = options.getOptions().iterator();
		while(iter.hasNext()) {
			Option option = (Option)iter.next();
			list.add(option.getOpt());
		}
		// Sorted by short name in String order, so upper-case options such as -G list before
		// lower-case ones.
		Collections.sort(list);
		
		HashMap map1 = new HashMap();
		HashMap map2 = new HashMap();
		
		String key, line, desc;
		int max = 0;
		
		iter = list.iterator();
		while(iter.hasNext()) {
			
			key = (String)iter.next();
			Option option = options.getOption(key);
			
			desc = option.getDescription();
			// Descriptions starting with "*" mark hidden options. They get no map entry and are
			// skipped again in the second pass.
			if(desc.startsWith("*")) {
				continue;
			}
			
			line = "  -" + key + ",--" + option.getLongOpt();
			// Optional arguments print as [arg], required ones as <arg>.
			if(option.hasOptionalArg()) {
				line += " [" + getOptionArg(key.charAt(0)) + "]";
			} else if(option.hasArg()) {
				line += " <" + getOptionArg(key.charAt(0)) + ">";
			}
			
			if(line.length() > max) {
				max = line.length();
			}
			
			map1.put(key, line);
			map2.put(key, desc);
		}
		
		StringBuffer sb = new StringBuffer();
		
		iter = list.iterator();
		while(iter.hasNext()) {
			
			key = (String)iter.next();
			line = (String)map1.get(key);
			desc = (String)map2.get(key);
			
			if(line == null) {
				continue;
			}
			
			sb.append(line);
			
			// Pads every line to the longest one plus four spaces. For example, max 30 and a
			// 22-character line give 12 spaces before the description.
			for(int i = 0; i < (max - line.length()) + 4; ++i) {
				sb.append(' ');
			}
			
			sb.append(desc);
			sb.append("\n");
		}
		
		ps.print(sb.toString());
	}
	
	/**
	 * Display the application usage.
	 * 
	 * @param ps Where to display the usage, if null then display nowhere.
	 * @exception BootstrapConfigException Problem pulling text from the properties file.
	 */
	private void displayHelp(PrintStream ps) throws BootstrapConfigException {
		
		// A null stream makes help a no-op.
		if(ps == null) {
			return;
		}
		ps.println(getUsage());
		displayOptions(ps);
	}

	/** 
	 * Add a single value to the lists.
	 * 
	 * @param props The properties object to use for retrieving the value. 
	 * @param mname The actual method name as a string.
	 * @param desc The property description.
	 * @param list The list of property objects to add to.
	 * @param map The map illustrating value mapping between properties objects.
	 * @exception BootstrapConfigException Internal error of some kind.
	 */
	private void addValue(BootstrapConfigProperties props, String mname,
		String desc, ArrayList list, HashMap map)
		throws BootstrapConfigException {
		
		try {
			
			// The getter is found by name with no parameters and called reflectively. Its result,
			// even null, is stored under the description, which is also the sort key for the
			// listing. Failures map to 39 (no such method), 23 and 27.
			Method method = props.getClass().getMethod(mname, null);
			Object value = method.invoke(props, null);
			
			list.add(desc);
			map.put(desc, value);
			
			return;

		} catch(NoSuchMethodException ex) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_METHOD_NOT_FOUND,
				mname);
		} catch(IllegalAccessException ex) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_ILLEGAL_ACCESS, ex);
		} catch(InvocationTargetException ex) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_INVOCATION_TARGET, ex);
		}
	}
	
	/** 
	 * Add a single value to the lists.
	 * 
	 * @param value The value.
	 * @param option The option character for which to obfuscate its value, and use its corresponding description.
	 * @param list The list of property objects to add to.
	 * @param map The map illustrating value mapping between properties objects.
	 * @exception BootstrapConfigException Internal error of some kind.
	 */
	private void addHiddenValue(String value, char option, ArrayList list, HashMap map)
		throws BootstrapConfigException {
		
		String desc = getOptionDesc(option);
		
		list.add(desc);
		// Only whether a value is set is shown: a set value prints as eight asterisks, an unset
		// one as null.
		value = value == null ? null : "********";
		map.put(desc, value);		
	}

	/** 
	 * Display the specified property file.
	 * 
	 * @param props The properties object to use for listing its values.
	 * @param ps The PrintStream to display which to display the values, null for none.
	 * @exception BootstrapConfigException Internal error of some kind.
	 */
	private void displayProperties(BootstrapConfigProperties props, PrintStream ps)
		throws BootstrapConfigException {

		ArrayList list = new ArrayList();

		HashMap map = new HashMap();
		
		try {
			
			Class fclass = Class.forName("com.fentanix.gcd.BootstrapConfigPropertiesFile");
			
			// getFields returns only public fields, so this walks the public OPTION_ char
			// constants. FIELD_OPTION itself is private and is not seen.
			Field[] fields = getClass().getFields();
			
			for(int i = 0; i < fields.length; ++i) {
				
				if(!fields[i].getName().startsWith(FIELD_OPTION)) {					
					continue;
				}
				
				String base = fields[i].getName().substring(FIELD_OPTION.length());
				
				// The password is left out here and added masked at the end.
				if(base.equalsIgnoreCase("password")) {
					continue;
				}
				
				// A static char field is read back boxed as a Character.
				char ovalue = ((Character)fields[i].get(null)).charValue();
				
				// Options without PROPERTY_ and METHOD_ constants on the properties-file class
				// throw here and are skipped. Only options backed by a property are listed this
				// way.
				try {
					
					String pname = (String)fclass.getField("PROPERTY_"
						+ base).get(null);
					
					String mname = (String)fclass.getField("METHOD_"
						+ base).get(null);
					
					// A null METHOD_ value falls back to the PROPERTY_ value, so the getter is
					// "get" followed by one of the two names.
					mname = "get" + (mname == null ? pname : mname);
					
					addValue(props, mname, getOptionDesc(ovalue), list, map);

				} catch(Exception ex) {
					continue;
				}
			}

			addValue(props, "getConnectionName", getOptionDesc(OPTION_DATASOURCE), list, map);
			
			addValue(props, "getXAConnectionName", getOptionDesc(OPTION_XADATASOURCE), list, map);
			
			addHiddenValue(props.getPassword(), OPTION_PASSWORD, list, map);
			
			addHiddenValue(props.getKey(), OPTION_KEY, list, map);
			
		} catch(Exception ex) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_DISPLAY_FAILED, ex);
		}
		
		// Sorting by description orders the listing alphabetically by bundle text, not by option.
		Collections.sort(list);
		
		int max = 0;
		
		Iterator iter = list.iterator();
		while(iter.hasNext()) {
			
			String key = (String)iter.next();
			
			// The width includes hidden "*" entries, so they can widen the column even though they
			// are not printed.
			if(key.length() > max) {
				max = key.length();
			}
		}
		
		StringBuffer sb = new StringBuffer();
		
		iter = list.iterator();
		while(iter.hasNext()) {
			
			String key = (String)iter.next();
			
			if(key.startsWith("*")) {
				continue;
			}
			
			sb.append(key);
			
			// Pads names to one column. For example, max 20 and a 12-character name get 8 spaces
			// before " = ".
			for(int i = 0; i < max - key.length(); ++i) {
				sb.append(' ');
			}
			sb.append(" = ");
			sb.append(map.get(key));
			sb.append("\n");
		}

		ps.print(sb.toString());
	}
	
	/**
	 * Convert the string "null" to null using a case-insensitive match.
	 * 
	 * @param value The string to convert to null.
	 * @return null if "null", otherwise the original value.
	 */
	private String convertNull(String value) {
		
		if(value == null) {
			return null;
		}
		// Lets a user clear a property by passing the word null in any case.
		if(value.equalsIgnoreCase("null")) {
			return null;
		}
		
		return value;
	}
	
	/** 
	 * Set the properties in the given properties object from the command line options. 
	 * 
	 * @param cmd The parsed command-line options.
	 * @param props The properties to alter.
	 * @exception BootstrapConfigException Internal error of some kind.
	 */
	private void setProperties(CommandLine cmd, BootstrapConfigProperties props)
		throws BootstrapConfigException {
		
		try {
			
			// Set underlying BootstrapConfigProperties
			
			Class fclass = Class.forName("com.fentanix.gcd.BootstrapConfigPropertiesFile");
			
			// Same reflective walk as displayProperties, but each OPTION_ constant is mapped to a
			// setter taking one String.
			Field[] fields = getClass().getFields();
			
			for(int i = 0; i < fields.length; ++i) {
				if(!fields[i].getName().startsWith(FIELD_OPTION)) {					
					continue;
				}
				
				String base = fields[i].getName().substring(FIELD_OPTION.length());				
				char ovalue = ((Character)fields[i].get(null)).charValue();
				try {
					
					String pname = (String)fclass.getField(
						"PROPERTY_" + base).get(null);
					
					String mname = (String)fclass.getField(
						"METHOD_" + base).get(null);
					
					mname = "set" + (mname == null ? pname : mname);
					
					// The setter is looked up before checking the option, so options without a
					// matching String setter are skipped whether given or not.
					Method method = props.getClass().getMethod(mname, new Class[] { String.class });
					
					if(cmd.hasOption(ovalue)) {
						method.invoke(props, new Object[] {
							convertNull(cmd.getOptionValue(ovalue)) });
					}
					
				} catch(Exception ex) {
					continue;
				}
			}
			
		} catch(Exception ex) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_PROPERTY_SET_FAILED, ex);
		}
	}
	
	/**
	 * Parse the command line options and invoke the requested operation.<br>
	 * <ul>
	 * <li>Display usage message.</li>
	 * <li>Display version message.</li>
	 * <li>Reset the config manager ear file.</li>
	 * <li>List the config manager properties.</li>
	 * </ul>
	 *  
	 * @param args The command-line arguments passed in from main().
	 * @param ps Where to display the usage or version messages.
	 * @exception BootstrapConfigException Problem parsing the command line options.
	 */
	private void parseArgs(String[] args, PrintStream ps)
		throws BootstrapConfigException {
		
		CommandLineParser parser = new GnuParser();
		
		CommandLine cmd = null;
		
		BootstrapConfigProperties props = null;
			
		try {
			// With stopAtNonOption true, the first stray token ends parsing and lands in getArgs.
			// It is then rejected below as unrecognized (68) with help.
			cmd = parser.parse(options, args, true);
		} catch(MissingArgumentException ex1) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_ARGUMENT, true);
		} catch(MissingOptionException ex2) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_OPTION, true);
		} catch(UnrecognizedOptionException ex3) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_UNRECOGNIZED_OPTION, true);
		} catch(ParseException ex4) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_COMMAND_PARSE_EXCEPTION);
		}		
		
		if(cmd.getArgs().length > 0) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_UNRECOGNIZED_OPTION, true);
		}
		// Flags are read before dispatch so displayException sees debug; a parse error above
		// leaves debug false. Modes are then checked in fixed order: help, version, system key,
		// encrypt password, then the ear operations. The first present wins and the others are
		// ignored.
		debug = cmd.hasOption(OPTION_DEBUG);
		force = cmd.hasOption(OPTION_FORCE);
		quiet = cmd.hasOption(OPTION_QUIET);
		forcetext = cmd.hasOption(OPTION_FORCETEXT);
		
		//
		//  Help?
		//
		if(cmd.hasOption(OPTION_HELP)) {
			displayHelp(ps);
		//
		//  Version?
		//
		} else if(cmd.hasOption(OPTION_VERSION)) {
			if(ps != null) {
				ps.println(COPYRIGHT);
			}
		
		//
		//  Create system key?
		//
		} else if(cmd.hasOption(OPTION_SYSTEM_KEY)) {

			// Both -b and -c are required; a missing one gives code 44 with help.
			if(!cmd.hasOption(OPTION_KEY_LENGTH)) {
				throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_OPTION, true);
			}
			
			if(!cmd.hasOption(OPTION_CIPHER)) {
				throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_OPTION, true);
			}
			
			int keyLength = 0;
			
			try {
				keyLength =
					Integer.parseInt(cmd.getOptionValue(OPTION_KEY_LENGTH));
			} catch(NumberFormatException ex) {
				throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_KEYLENGTH_NOT_NUMERIC, ex);
			}
			
			String key =
				BootstrapConfigCryptography.generateSystemKey(keyLength, cmd.getOptionValue(OPTION_CIPHER));

			// Printed to standard out regardless of -q and of the stream passed in.
			System.out.println(key);
			
		//
		//  Encrypt password?
		//
		} else if(cmd.hasOption(OPTION_ENCRYPT_PASSWORD)) {

			// Requires -M, -p, -b and -c; any missing one gives code 44 with help.
			if(!cmd.hasOption(OPTION_MASTER_KEY)) {
				throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_OPTION, true);
			}
			if(!cmd.hasOption(OPTION_PASSWORD)) {
				throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_OPTION, true);
			}
			if(!cmd.hasOption(OPTION_KEY_LENGTH)) {
				throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_OPTION, true);
			}
			if(!cmd.hasOption(OPTION_CIPHER)) {
				throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_OPTION, true);
			}
			
			String systemKey = cmd.getOptionValue(OPTION_MASTER_KEY);
			String password = cmd.getOptionValue(OPTION_PASSWORD);
			int keyLength = 0;
			try {
				keyLength = Integer.parseInt(cmd.getOptionValue(OPTION_KEY_LENGTH));
			} catch(NumberFormatException ex) {
				throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_KEYLENGTH_NOT_NUMERIC, ex);
			}
			String cipherAlgo = cmd.getOptionValue(OPTION_CIPHER);
			
			if(props == null) {
				props = new BootstrapConfigProperties();
			}
			
			props.setKeyLength(keyLength);
			props.setCipherAlgorithm(cipherAlgo);
			// The key, length and cipher are all set on props before the cryptography object is
			// built from it. The system key is stored in hex form.
			byte[] keyData =
				BootstrapConfigCryptography.convertSystemKeyToByteArray(systemKey);
			String key = BootstrapConfigCryptography.convertByteArrayToHexString(keyData);
			props.setKey(key);
			
			BootstrapConfigCryptography bcc = new BootstrapConfigCryptography(props);
			// getBytes uses the platform default charset, so a non-ASCII password encrypts
			// differently under different JVM defaults.
			byte[] cipherText = bcc.encrypt(password.getBytes());
			
			String encPassword =
				BootstrapConfigCryptography.convertByteArrayToHexString(cipherText);

			System.out.println("encrypted password = " + encPassword);
			
		//
		//  Ear required then?
		//
		} else {
			// Missing -e gives 41 with help, and -e alone gives 44 without help. Any other option,
			// even a flag like -z, is enough to pass this check.
			if(!cmd.hasOption(OPTION_EAR)) {
				throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_EAR_OPTION, true);
			}
			if(cmd.getOptions().length <= 1) {
				throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_MISSING_OPTION, false);
			}
			String earPath = cmd.getOptionValue(OPTION_EAR);
			
			//
			//  Reset properties?
			//
			if(cmd.hasOption(OPTION_RESET)) {
				
				// Reset needs -f, otherwise 62. Nothing is read from earPath first: the ear is
				// built from a null stream and stored to that path.
				if(force) {
						
					InputStream is = null;
					BootstrapConfigPropertiesEar ear =
						new BootstrapConfigPropertiesEar();
					ear.load(is);
					
					ear.store(earPath);
					
					if(!quiet && ps != null) {
						ps.println(getMessage("BSCONFIG_RESET", BootstrapConfigException.MESSAGES));
					}
					return;
				
				} else {
					throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_RESET_FORCE);
				}
				
			}
			
			//
			//  Lookup/change properties then?
			//
			BootstrapConfigPropertiesEar ear =
				new BootstrapConfigPropertiesEar();
			ear.setForceText(forcetext);
			ear.load(earPath);
			
			if(cmd.hasOption(OPTION_OUTSIDE)) {			
				// Boolean.valueOf treats anything but "true", in any case, as false.
				ear.setOutside(Boolean.valueOf(cmd.getOptionValue(OPTION_OUTSIDE)));
			}

			if(cmd.hasOption(OPTION_INSERT)) {			
				ear.setInsertedFile(cmd.getOptionValue(OPTION_INSERT));
			}
			
			props = ear.getProperties();
			
			if(cmd.hasOption(OPTION_LIST)) {
				displayProperties(props, ps);
			} else {
				
				// The reflective pass runs first, and the explicit settings below override it for
				// the same options.
				setProperties(cmd, props);
				
				if(cmd.hasOption(OPTION_DATASOURCE)) {
					props.setConnectionName(convertNull(cmd.getOptionValue(OPTION_DATASOURCE)));
				}
				
				if(cmd.hasOption(OPTION_XADATASOURCE)) {
					props.setXAConnectionName(convertNull(cmd.getOptionValue(OPTION_XADATASOURCE)));
				}
				
				// A non-numeric key length gives 30, and a non-numeric domain type gives 16.
				if(cmd.hasOption(OPTION_KEY_LENGTH)) {
					int keylength;
					try {
						keylength =
							Integer.parseInt(cmd.getOptionValue(OPTION_KEY_LENGTH));
					} catch(NumberFormatException ex) {
						throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_KEYLENGTH_NOT_NUMERIC, ex);
					}
					props.setKeyLength(keylength);
				}

				if(cmd.hasOption(OPTION_DOMAIN_TYPE)) {
					int domainType;
					try {
						domainType =
							Integer.parseInt(cmd.getOptionValue(OPTION_DOMAIN_TYPE));
					} catch(NumberFormatException ex) {
						throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_DOMAINTYPE_NOT_NUMERIC, ex);
					}
					props.setDomainType(domainType);
				}

				// -k with a value prints the warning and sets that raw key, where "null" clears
				// it. -k with no value generates a random key.
				if(cmd.hasOption(OPTION_KEY)) {
					if(cmd.getOptionValue(OPTION_KEY) != null) {
						ps.println(getMessage("BSCONFIG_FIPS140_WARNING", BootstrapConfigException.MESSAGES));
						props.setRawKey(convertNull(cmd.getOptionValue(OPTION_KEY)));
					} else {
						props.setRandomRawKey();
					}
				}				
				
				// The source ear is stored before cloning, so the target receives the stored
				// properties and outside flag, with earPath as its template.
				ear.store(props);

				if(cmd.hasOption(OPTION_TARGET_EAR)) {
					
					String targetEarPath = cmd.getOptionValue(OPTION_TARGET_EAR);
					
					BootstrapConfigPropertiesEar targetEar =
						new BootstrapConfigPropertiesEar();
					targetEar.setProperties(ear.getProperties());
					targetEar.setOutside(ear.getOutside());
					targetEar.setOriginalEar(earPath);
					
					targetEar.store(targetEarPath);
				}
				
				if(!quiet && ps != null) {
					ps.println(getMessage("BSCONFIG_SUCCESS", BootstrapConfigException.MESSAGES));
				}
			}
		}
	}
	
	/**
	 * Display the exception to the default error stream
	 * and the debugging stacktrace as well, if debug option is turned on. 
	 * 
	 * @param ex The exception.
	 */
	private void displayException(BootstrapConfigException ex) {
		System.out.println(ex.toPrettyString());
		if(debug) {
			System.out.println("\nDebug stack trace:");
			ex.printStackTrace(System.out);
		}
		// With exit set, this ends the JVM using the exception's code and never returns to the
		// caller.
		if(exit) {
			System.exit(ex.getCode());
		}
	}

	/**
	 * Return the indicated jar entry. The entry must exist or an exception
	 * will be thrown.
	 * 
	 * @param jarin The input stream to read the jar data from.
	 * @param name The name representing the jar entry to find.
	 * @param exception The exception to throw if the entry doesn't exist, or 0 for none.
	 * @return The jar entry for the given name.
	 * @exception BootstrapConfigException - Object not found, or IO error, likely an internal error or serious missing file.
	 */
	public static JarEntry findEntry(JarInputStream jarin, String name, int exception)
		throws BootstrapConfigException {
		
		// Without an ear path, the error carries no source.
		return findEntry(jarin, name, exception, null);
	}
	
	/**
	 * Return the indicated jar entry. The entry must exist or an exception
	 * will be thrown.
	 * 
	 * @param jarin The input stream to read the jar data from.
	 * @param name The name representing the jar entry to find.
	 * @param exception The exception to throw if the entry doesn't exist, or 0 for none.
	 * @param earPath The ear path in case the error references an ear.
	 * @return The jar entry for the given name.
	 * @exception BootstrapConfigException - Object not found, or IO error, likely an internal error or serious missing file.
	 */
	public static JarEntry findEntry(JarInputStream jarin, String name, int exception,
		String earPath) throws BootstrapConfigException {

		// Scans forward through the stream, consuming entries. On success the stream sits at the
		// start of the found entry's data, and entries skipped on the way cannot be revisited.
		JarEntry ientry = null;		
		// ZipException is caught before IOException, its superclass, so corrupt archives map to 73
		// and other I/O errors to 28.
		try {
			ientry = jarin.getNextJarEntry();
			boolean found = false;
			while(ientry != null) {
				if (ientry.getName().equals(name)) {
					found = true;
					break;
				}
				ientry = jarin.getNextJarEntry();
			}
			// When nothing is found and exception is 0, null is returned, since ientry is null
			// after the last entry.
			if (found == false) {
				if (exception != 0) {
					if(earPath != null) {
						throw new BootstrapConfigException(exception, earPath);
					}
					throw new BootstrapConfigException(exception);
				}
			}
			
		} catch(ZipException ex) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_ZIP_INVALID, ex);
		} catch(IOException ex) {
			throw new BootstrapConfigException(BootstrapConfigException.BSCONFIG_IO_READ_EXCEPTION, ex);
		}
		
		return ientry;
	}

	/**
	 * The standard static main entry point.
	 */
	public static void main(String[] args) {
	
		// exit is true, so the process exit code is 0 on success or the exception's code on
		// failure.
		new BootstrapConfig(args, true);
	}
}
