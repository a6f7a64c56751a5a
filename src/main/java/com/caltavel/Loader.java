/*
 * Launches a desktop application whose setup is driven entirely by system properties. loadArgs
 * turns key=value arguments into properties, and loadDefaultSystemValues sets the UI options plus
 * the library, updates and version-info paths. loadVersionInfo merges a properties file into the
 * system properties. update unpacks .update zip archives into the library directory and deletes
 * them. Last, on the Swing event thread, the class named by main-class is loaded from the library
 * jars and its static main is called.
 */
package com.caltavel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

public class Loader {
	
	/**
	 * Each step reads properties written by the one before it. For example, a
	 * com.caltavel.run.env=dev argument only affects the paths because loadArgs runs first.
	 */
	public static void main(String[] args) {
		loadArgs(args);
		loadDefaultSystemValues();
		loadVersionInfo();
		update();

		// Load the configured main class from the library jars and invoke its static main method.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// A main-class value can come from an argument or from the version-info file,
					// since both are merged into the system properties before this runs.
					String mainClass = System.getProperty("main-class", "com.caltavel.Main");
					ClassLoader parent = Loader.class.getClassLoader();

					URLClassLoader loader =
						new URLClassLoader(getJarsToLoad(), parent);

					Thread.currentThread().setContextClassLoader(loader);
					
					Class cls = loader.loadClass(mainClass);
					Object application = cls.newInstance();
					Class[] argTypes = { args.getClass() };
					Method mainMethod = application.getClass().getMethod("main", argTypes);
					Object[] cmdArgs = { args };
					mainMethod.invoke(null, cmdArgs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected static void update() {
		try {
			File updatesDir = getUpdates();
			System.out.println("updatesDir=" + updatesDir);
			if(updatesDir.exists()) {
				File[] updates = 
					updatesDir.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return name.endsWith(".update");
						}
					});
				
				// Archives are applied in case-insensitive name order; "a.update" goes before
				// "B.update". A later archive overwrites same-named files left by an earlier one.
				Arrays.sort(updates, new Comparator() {
					public int compare(Object o1, Object o2) {
						File f1 = (File)o1;
						File f2 = (File)o2;
						return f1.getName().compareToIgnoreCase(f2.getName());
					}
					public boolean equals(Object obj) {
						return super.equals(obj);
					}
				});
				
				System.out.println("updates=" + updates.length);
				if(updates.length > 0) {
					File runtimeJarDirectory = getLibrary();
					System.out.println("runtimeJarDirectory=" + runtimeJarDirectory);
					if(runtimeJarDirectory.exists()) {
						// There are update archives that need to be extracted into the jar storage directory
						for(int i=0; i < updates.length; i++) {
							File update = updates[i];
							try {
								// The archive is deleted whether or not extraction succeeds. After
								// a failure the loop stops, so later archives stay in the folder
								// and are picked up on the next launch.
								unzipFileTo(update, runtimeJarDirectory); 
								boolean removed = update.delete();
								System.out.println("removed update file=[removed=" + removed + ", name=" + update.getName() + "]");
							} catch (Exception x) {
								x.printStackTrace();
								// remove update file in any case, even if we fail to
								// install it properly, and stop applying further updates
								boolean removed = update.delete();
								System.out.println("removed update file=[removed=" + removed + ", name=" + update.getName() + "]");
								break;
							}
						}
					}
				}
			}
			// The directory is only removed once it is empty, which is not the case while
			// unapplied archives remain.
			updatesDir.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entries are flattened: only the last path component is kept, so "lib/a.jar" is written to
	 * directory/a.jar. Entries with the same base name overwrite each other. IOExceptions
	 * propagate to the caller, and the zip file is closed in the finally block.
	 */
	protected static void unzipFileTo(File zipFile, File directory) throws IOException, NullPointerException {
		if (!directory.exists()) {
			directory.mkdirs();
		}
			
		ZipFile zf = new ZipFile(zipFile);
		try {
			
		for (Enumeration entries = zf.entries(); entries.hasMoreElements(); ) {
			ZipEntry entry = ((ZipEntry) entries.nextElement());
			String zipEntryName = entry.getName();
				
			File file = new File(zipEntryName);
						
			InputStream in = zf.getInputStream(entry);
						
			File tFile = new File(directory, file.getName());
				
			OutputStream out = new FileOutputStream(tFile);
			byte buf[] = new byte[1024];
			int len;
			// read returns -1 at the end of the entry, which ends the loop; each pass copies up to
			// 1024 bytes.
			while((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		}
		} finally {
			zf.close();
		}
	}

	/**
	 * If the property is unset, File's constructor throws NullPointerException, and update catches
	 * it and prints it.
	 */
	protected static File getUpdates() {
		return new File(System.getProperty("com.caltavel.updates.path"));
	}
	
	protected static File getLibrary() {
		return new File(System.getProperty("com.caltavel.library.path"));
	}

	protected static URL[] getJarsToLoad() {
		// Look for jar files in the runtime jar directory and return these as an array of URL objects.
		
		File runtimeJarDirectory = getLibrary();
		
		File[] jars = 
			runtimeJarDirectory.listFiles(new JarFilter());
		URL[] urls = new URL[jars.length];
		for(int i=0; i < jars.length; i++) {
			try {
				System.out.println(jars[i]);
				urls[i] = jars[i].toURL();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return urls;
	}
	
	protected static void loadVersionInfo() {
		Properties props = getVersionInfo();
		if(props != null) {
			// putAll overwrites existing keys, so a value in the version file takes precedence
			// over the same key given as an argument.
			System.getProperties().putAll(props);
		}
	}

	/**
	 * Any failure returns null: an unset path property, a missing file or unreadable content all
	 * count.
	 */
	protected static Properties getVersionInfo() {
		try {
			File versionInfo = new File(System.getProperty("com.caltavel.version.info.path"));
			FileInputStream fis = new FileInputStream(versionInfo);
			Properties props = new Properties();
			props.load(fis);
			return props;
		} catch (Exception e) {
			return null;
		}
	}

	protected static void loadArgs(String[] args) {
		for(int i=0; i < args.length; i++) {
			// The limit of 2 keeps later '=' characters in the value: "a=b=c" gives key "a" and
			// value "b=c". An argument with no '=' is skipped.
			String[] arg = args[i].split("=", 2);
			if(arg.length < 2) {
				continue;
			}
			String key = arg[0].trim();
			String value = arg[1].trim();
			// Strip any " characters from the value
			value = value.replaceAll("\"", "");
			System.out.println("Key=" + key + ", Value=" + value);
			System.setProperty(key, value);
		}
	}
	
	/**
	 * The three path properties are always set here, replacing any given as arguments.
	 */
	protected static void loadDefaultSystemValues() {
		// Set up system properties for Mac
		if (System.getProperties().getProperty("os.name").startsWith("Mac")) {
			System.setProperty("com.apple.macos.useScreenMenuBar", "true");
			System.setProperty("com.apple.mrj.application.growbox.intrudes", "true");
			System.setProperty("com.apple.mrj.application.live-resize", "true");
			System.setProperty("com.apple.hwaccel", "true");
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Caltavel");
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.showGrowBox", "true");
			System.setProperty("apple.awt.antialiasing", "true");
			System.setProperty("apple.awt.textantialiasing", "true");
			
			// Only checked on macOS. In dev mode the version-info path is built from the "lib"
			// system property rather than from user.dir.
			if("dev".equals(System.getProperty("com.caltavel.run.env"))) {
				System.setProperty("com.caltavel.library.path", System.getProperty("user.dir") + File.separator + "dist");
				System.setProperty("com.caltavel.updates.path", System.getProperty("user.dir") + File.separator + "Updates");
				System.setProperty("com.caltavel.version.info.path", System.getProperty("lib") + File.separator + "VersionInfo");
			} else {
				String lib = System.getProperty("user.dir") + File.separator + "Caltavel.app" + File.separator + "Contents" + 
					File.separator + "Resources" + File.separator + "Java";
				System.setProperty("com.caltavel.library.path", lib);
				String updates = System.getProperty("user.dir") + File.separator + "Caltavel.app" + File.separator + "Contents" + 
					File.separator + "Resources" + File.separator + "Updates";
				System.setProperty("com.caltavel.updates.path", updates);
				System.setProperty("com.caltavel.version.info.path", lib + File.separator + "VersionInfo");
			}
		} else {
			// On other systems the library is user.dir itself, so every jar beside the launcher
			// except loader.jar is loaded.
			System.setProperty("com.caltavel.library.path", System.getProperty("user.dir"));
			System.setProperty("com.caltavel.updates.path", System.getProperty("user.dir") + File.separator + "Updates");
			System.setProperty("com.caltavel.version.info.path", System.getProperty("user.dir") + File.separator + "VersionInfo");
		}
	}
}
