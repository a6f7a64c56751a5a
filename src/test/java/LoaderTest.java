/*
 * Tests the default-package Loader against a fresh temporary folder that serves as user.dir on a
 * host reported as Linux, with all system properties restored after each test. One test checks
 * that main starts the UI class with its arguments and queues one jar. The other checks that jars
 * in Updates are moved up into the runtime folder and that the Updates folder is deleted.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The default package's older loader.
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
	public void startsUiFromRuntimeJars() throws Exception {
		Files.copy(new File("target/caltavel.jar").toPath(), new File(dir, "caltavel.jar").toPath());
		new File(dir, "loader.jar").createNewFile();
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Loader.main(new String[] { "x", "y" });
			// Queues an empty task and waits for it, so events already posted to the Swing event
			// thread run before stdout is restored.
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		} finally {
			System.setOut(out);
		}
		assertTrue(bytes.toString().contains("com.caltavel.ui.ui started with [x, y]"));
		// Two jars exist, but only one is expected, so the empty loader.jar is left out.
		assertEquals(1, Loader.getJarsToLoad().length);
	}

	@Test
	public void updateJarsAreMovedIntoRuntimeFolder() throws Exception {
		File updates = new File(dir, "Updates");
		updates.mkdir();
		new File(updates, "app.jar").createNewFile();
		Loader.updateLibraryUsingDownloadedUpdates();
		assertTrue(new File(dir, "app.jar").exists());
		assertFalse(updates.exists());
	}
}
