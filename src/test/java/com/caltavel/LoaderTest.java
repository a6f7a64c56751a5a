/*
 * Tests com.caltavel.Loader with a temporary folder as user.dir on a host reported as Linux. It
 * covers starting the main class named in the arguments, turning key=value arguments into system
 * properties, reading VersionInfo, applying zipped updates and the Mac path defaults. Properties
 * are cloned before each test and restored after it, because both the tests and Loader change this
 * global state. The version and update tests call loadDefaultSystemValues first, since it sets the
 * paths those methods read.
 */
package com.caltavel;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Properties saved;
	File dir;

	@Before
	public void setUp() {
		saved = (Properties)System.getProperties().clone();
		dir = folder.getRoot();
		System.setProperty("user.dir", dir.getPath());
		System.setProperty("os.name", "Linux");
	}

	@After
	public void tearDown() {
		System.setProperties(saved);
	}

	@Test
	public void startsMainClassFromLibraryJars() throws Exception {
		Files.copy(new File("target/caltavel.jar").toPath(), new File(dir, "caltavel.jar").toPath());
		new File(dir, "loader.jar").createNewFile();
		// The expected single jar at 130 means neither loader.jar nor the non-jar file is loaded.
		new File(dir, "notes.txt").createNewFile();
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			// The first '=' splits each argument: a="1" loses its quotes and gives 1, b=x=y gives
			// x=y, and notes.txt has no '=' and sets nothing; main-class picks the class to start,
			// yet all four arguments still reach it unchanged.
			Loader.main(new String[] { "main-class=com.caltavel.ui.ui", "a=\"1\"", "notes.txt", "b=x=y" });
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		} finally {
			System.setOut(out);
		}
		assertEquals("1", System.getProperty("a"));
		assertEquals("x=y", System.getProperty("b"));
		assertTrue(bytes.toString().contains("com.caltavel.ui.ui started with [main-class=com.caltavel.ui.ui, a=\"1\", notes.txt, b=x=y]"));
		URL[] jars = Loader.getJarsToLoad();
		assertEquals(1, jars.length);
		assertTrue(jars[0].getPath().endsWith("/caltavel.jar"));
	}

	@Test
	public void versionInfoBecomesSystemProperties() throws Exception {
		Loader.loadDefaultSystemValues();
		Loader.loadVersionInfo();
		// No VersionInfo file exists yet, so no version property appears.
		assertNull(System.getProperty("caltavel.version"));
		write(new File(dir, "VersionInfo"), "caltavel.version=2.1\n");
		Loader.loadVersionInfo();
		assertEquals("2.1", System.getProperty("caltavel.version"));
	}

	@Test
	public void updatesAreUnzippedInNameOrderAndRemoved() throws Exception {
		File updates = new File(dir, "Updates");
		updates.mkdir();
		zip(new File(updates, "a.update"), "app.jar", "1");
		// Both archives write app.jar, and the final "2" shows B.update ran last; in ASCII 'B'
		// sorts before 'a', so a plain byte order would leave "1" and the order must ignore case.
		zip(new File(updates, "B.update"), "app.jar", "2");
		Loader.loadDefaultSystemValues();
		Loader.update();
		assertEquals("2", new String(Files.readAllBytes(new File(dir, "app.jar").toPath())));
		assertFalse(updates.exists());
		// no archive is left open (Linux shows open files in /proc)
		File[] fds = new File("/proc/self/fd").listFiles();
		// If /proc is absent, fds is null and the check is skipped.
		for(int i=0; fds != null && i < fds.length; i++) {
			Path fd = fds[i].toPath();
			assertFalse(Files.isSymbolicLink(fd) && Files.readSymbolicLink(fd).toString().contains(".update"));
		}
	}

	@Test
	public void failedUpdateIsDeletedAndStopsTheRest() throws Exception {
		File updates = new File(dir, "Updates");
		updates.mkdir();
		write(new File(updates, "a.update"), "not a zip");
		zip(new File(updates, "b.update"), "app.jar", "1");
		Loader.loadDefaultSystemValues();
		Loader.update();
		// The broken archive is deleted, while b.update stays and app.jar never appears, so one
		// failure ends the run before later updates.
		assertFalse(new File(updates, "a.update").exists());
		assertTrue(new File(updates, "b.update").exists());
		assertFalse(new File(dir, "app.jar").exists());
	}

	@Test
	public void macPaths() {
		System.setProperty("os.name", "Mac OS X");
		Loader.loadDefaultSystemValues();
		// Mac defaults sit under user.dir/Caltavel.app/Contents/Resources.
		String resources = dir + File.separator + "Caltavel.app" + File.separator + "Contents" + File.separator + "Resources" + File.separator;
		assertEquals("true", System.getProperty("apple.laf.useScreenMenuBar"));
		assertEquals(resources + "Java", System.getProperty("com.caltavel.library.path"));
		assertEquals(resources + "Updates", System.getProperty("com.caltavel.updates.path"));
		assertEquals(resources + "Java" + File.separator + "VersionInfo", System.getProperty("com.caltavel.version.info.path"));
		// In the dev environment, paths move to user.dir/dist and user.dir/Updates, and
		// VersionInfo is placed under the folder named by the lib property.
		System.setProperty("com.caltavel.run.env", "dev");
		System.setProperty("lib", "build");
		Loader.loadDefaultSystemValues();
		assertEquals(dir + File.separator + "dist", System.getProperty("com.caltavel.library.path"));
		assertEquals(dir + File.separator + "Updates", System.getProperty("com.caltavel.updates.path"));
		assertEquals("build" + File.separator + "VersionInfo", System.getProperty("com.caltavel.version.info.path"));
	}

	static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes());
	}

	/**
	 * Builds a one-entry zip, and close writes the archive's end records so it can be read.
	 */
	static void zip(File file, String entry, String text) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry(entry));
		zip.write(text.getBytes());
		zip.close();
	}
}
