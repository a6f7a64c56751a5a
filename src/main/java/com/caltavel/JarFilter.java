package com.caltavel;

import java.io.File;
import java.io.FilenameFilter;

// Accepts jar files other than the loader's own jar.
class JarFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		// Matching is case-sensitive: "X.JAR" is rejected and "Loader.jar" accepted.
		return name.endsWith(".jar") && !name.equals("loader.jar");
	}
}
