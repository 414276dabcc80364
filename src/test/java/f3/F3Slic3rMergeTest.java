/*
 * Runs the merge program as a separate Java process inside a temporary folder tree and checks what
 * it writes next to its working folder. Each test builds the folders and files with layout and
 * write, calls run, then inspects the exit code, the captured console text and the files reached
 * through out. One test covers a full merge; the other two cover a missing profile folder and a
 * base file without a version.
 */
package f3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class F3Slic3rMergeTest {

	/**
	 * Line break the merged bundle is expected to use between lines and sections.
	 */
	private static final String NL = "\r\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The configs folder, set by layout; write, run and out all depend on it, so layout must be
	 * called first.
	 */
	private Path src;
	/**
	 * Console text from the last run, with error output included; assertions pass it as the
	 * failure message.
	 */
	private String output;

	// Builds the layout the program runs in: the source folder, its profile folders and the output folders.
	private void layout(String base, String... folders) throws Exception {
		Path root = tmp.getRoot().toPath();
		src = Files.createDirectories(root.resolve("configs"));
		Files.createDirectories(root.resolve("resources/profiles"));
		Files.createDirectories(root.resolve("updates/F3Slic3r"));
		write("F3Slic3rBASE.ini", base);
		write("F3Slic3r.idx", "1.0.0 First release");
		for (String folder : folders) {
			Files.createDirectories(src.resolve(folder));
		}
	}

	private void write(String name, String text) throws Exception {
		Files.write(src.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts the program with this JVM's classpath and configs as the working folder, so relative
	 * paths resolve from there. The output is read fully before waitFor so the child cannot block
	 * on a full pipe.
	 */
	private int run() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
				"f3.F3Slic3rMerge").directory(src.toFile()).redirectErrorStream(true).start();
		output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor();
	}

	/**
	 * Resolves a path beside configs; for example "updates/vendor_indices.zip" becomes
	 * root/updates/vendor_indices.zip.
	 */
	private Path out(String path) {
		return src.resolve("../" + path).normalize();
	}

	@Test
	public void mergesIndexesAndVersionsTheBundle() throws Exception {
		layout("[vendor]\r\nname = F3Slic3r\r\nconfig_version = 1.2.0\r\n", "print", "printer", "filament");
		write("printer/F3_DEV.ini", "printer_model = F3\r\n");
		write("print/Normal.ini", "\r\nlayer_height = 0.2\r\n");
		write("filament/PLA.ini", "a=1234567ü\r\n");

		assertEquals(output, 0, run());

		// The expected bundle puts printer, print and filament in that order, whatever order
		// layout was given. Each profile gets a "[folder:name]" header with ".ini" removed, and
		// its leading and trailing breaks are dropped. The last profile has no trailing break.
		String bundle = "[vendor]\r\nname = F3Slic3r\r\nconfig_version = 1.2.0" + NL
				+ NL + NL + "[printer:F3]" + NL + "printer_model = F3" + NL
				+ NL + NL + "[print:Normal]" + NL + "layer_height = 0.2" + NL
				+ NL + NL + "[filament:PLA]" + NL + "a=1234567ü";
		byte[] written = Files.readAllBytes(out("resources/profiles/F3Slic3r.ini"));
		assertEquals(bundle, new String(written, StandardCharsets.UTF_8));
		assertArrayEquals(Files.readAllBytes(src.resolve("F3Slic3r.idx")),
				Files.readAllBytes(out("resources/profiles/F3Slic3r.idx")));
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(out("updates/vendor_indices.zip")))) {
			assertEquals("F3Slic3r.idx", zip.getNextEntry().getName());
			assertEquals("1.0.0 First release", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The versioned copy is named after config_version 1.2.0 and matches the bundle byte for
		// byte.
		assertArrayEquals(written, Files.readAllBytes(out("updates/F3Slic3r/1.2.0.ini")));
	}

	@Test
	public void missingFolderAbortsBeforeTheBundleIsTouched() throws Exception {
		layout("[vendor]\r\nconfig_version = 1.2.0\r\n", "print", "printer");
		// This earlier bundle must survive the failed run unchanged.
		Files.writeString(out("resources/profiles/F3Slic3r.ini"), "previous");

		assertEquals(1, run());
		assertTrue(output, output.contains("Folder:filament not found. Aborting"));
		assertEquals("previous", Files.readString(out("resources/profiles/F3Slic3r.ini")));
	}

	@Test
	public void baseWithoutVersionFails() throws Exception {
		layout("[vendor]\r\nname = F3Slic3r\r\n", "print", "printer", "filament");

		// Only a non-zero exit is required here; no exact code is checked.
		assertTrue(run() != 0);
		assertTrue(output, output.contains("Version not found in base file."));
	}
}
