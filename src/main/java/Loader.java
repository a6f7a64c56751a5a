/*
 * Starts a desktop application from jars kept beside the launcher. On macOS it first sets the
 * Swing/AWT system properties, then moves any downloaded .jar files from the updates directory
 * into the runtime jar directory. On the Swing event thread it builds a URLClassLoader over the
 * runtime jars and calls the application class's static main with the same arguments. Both
 * directories resolve under user.dir and depend on os.name. Updates are applied before the class
 * loader reads the directory, so the new jars are the ones loaded.
 */
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.SwingUtilities;

public class Loader {
	
	/**
	 * The order matters: the look-and-feel properties must exist before any Swing class is
	 * touched, and updates must be moved before getJarsToLoad lists the directory.
	 */
	public static void main(String[] args) {
		loadDefaultSystemValues();
		updateLibraryUsingDownloadedUpdates();

		// Load the application class from the runtime jars and invoke its static main method.
		SwingUtilities.invokeLater(new Runnable() {
			// The new loader delegates to the launcher's own class loader first, so a class found
			// there is used instead of one inside the runtime jars.
			public void run() {
				try {
					ClassLoader parent = Loader.class.getClassLoader();

					URLClassLoader loader =
						new URLClassLoader(getJarsToLoad(), parent);

					// Code that looks up classes or resources through the thread context loader
					// then sees the runtime jars.
					Thread.currentThread().setContextClassLoader(loader);
					
					Class cls = loader.loadClass("com.caltavel.ui.ui");
					// The instance is only used to reach its class, but creating it needs a public
					// no-argument constructor; main is invoked with a null receiver, so it must be
					// static.
					Object application = cls.newInstance();
					Class[] argTypes = { args.getClass() };
					Method mainMethod = application.getClass().getMethod("main", argTypes);
					// The array is wrapped so invoke passes it as the single String[] parameter
					// instead of spreading its elements as separate arguments.
					Object[] cmdArgs = { args };
					mainMethod.invoke(null, cmdArgs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	protected static void updateLibraryUsingDownloadedUpdates() {
		try {
			File updatesDir = getUpdateJarsDirectory();
			System.out.println("updatesDir=" + updatesDir);
			if(updatesDir.exists()) {
				File[] jars = 
					updatesDir.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							// The match is case-sensitive, so a name ending in ".JAR" is left in
							// place.
							return name.endsWith(".jar");
						}
					});
				System.out.println("jars=" + jars.length);
				if(jars.length > 0) {
					File runtimeJarDirectory = getRuntimeJarsDirectory();
					System.out.println("runtimeJarDirectory=" + runtimeJarDirectory);
					if(runtimeJarDirectory.exists()) {
						// There are updated jars that need to be moved to the jar storage directory
						for(int i=0; i < jars.length; i++) {
							File jar = jars[i];
							// renameTo reports failure by returning false rather than throwing, so
							// a jar that cannot be moved stays in the updates folder and the loop
							// goes on.
							boolean result = jar.renameTo(new File(runtimeJarDirectory, jar.getName()));
							System.out.println("result=" + result);
							if(!result) {
								System.out.println("Unable to move new jar file [name=" + jar.getName() + "]");
							} 
						}
					}
				}
			}
			// File.delete removes a directory only when it is empty, so the folder survives while
			// any jar in it failed to move.
			updatesDir.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With user.dir /Apps, macOS gives /Apps/Caltavel.app/Contents/Resources/Updates and other
	 * systems give /Apps/Updates.
	 */
	protected static File getUpdateJarsDirectory() {
		File dir = new File(System.getProperty("user.dir"));
		if (System.getProperties().getProperty("os.name").startsWith("Mac")) {
			String updateDirPath = File.separator + "Caltavel.app" + File.separator + "Contents" + 
				File.separator + "Resources" + File.separator + "Updates";
			File updateDir = new File(dir, updateDirPath);
			return updateDir;
		}
		return new File(dir, "Updates");
	}

	/**
	 * On macOS a "dist" folder under user.dir is preferred, then the bundle's Resources/Java
	 * folder. If neither exists, or on other systems, user.dir itself is used.
	 */
	protected static File getRuntimeJarsDirectory() {
		File dir = new File(System.getProperty("user.dir"));
		if (System.getProperties().getProperty("os.name").startsWith("Mac")) {
			String libPath = File.separator + "Caltavel.app" + File.separator + "Contents" + 
				File.separator + "Resources" + File.separator + "Java";
			File libDir = new File(dir, "dist");
			if(libDir.exists()) {
				return libDir;
			}
			libDir = new File(dir, libPath);
			if(libDir.exists()) {
				return libDir;
			}
		}
		return dir;
	}
	
	protected static URL[] getJarsToLoad() {
		// Look for jar files in the runtime jar directory and return these as an array of URL objects.
		
		File runtimeJarDirectory = getRuntimeJarsDirectory();
		
		File[] jars = 
			runtimeJarDirectory.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// The launcher's own jar is left out, because it is already on the parent
					// class path.
					return name.endsWith(".jar") && !name.equals("loader.jar");
				}
			});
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

	/**
	 * Runs first in main because these properties are read when AWT starts up.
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
		}
	}
}
