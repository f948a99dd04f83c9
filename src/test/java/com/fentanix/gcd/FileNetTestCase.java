package com.fentanix.gcd;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class FileNetTestCase extends TestCase {

	/**
	 *
	 * @param name The relative file path. Relative
	 * to the bsc_basedir system property.
	 */
	protected String getTestPath(String name) {

		// If bsc_basedir is unset, the name is resolved against the working directory. The
		// canonical form removes "." and "..".
		File file = new File(System.getProperty("bsc_basedir"), name);

		String path = null;

		try {
			path = file.getCanonicalPath();
        }
        catch (IOException ex)
        {
            // fail throws, so a null path is never returned.
            fail("Unable to get test file path - " + ex.toString());
		}

		return path;
	}
}
