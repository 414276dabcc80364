/*
 * Builds one merged slicer profile: the base ini, followed by every .ini file from the printer,
 * print and filament folders, each under its own bracketed section header, written to the profiles
 * resource folder. It then copies the index file beside it, zips that index into the updates
 * folder, and copies the merged file into an update folder named after the base file's
 * config_version. All paths are relative to the working directory, and a missing folder or
 * unreadable file ends the process with exit code 1.
 */
package f3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class F3Slic3rMerge {

	private static final String F3_SLIC3R_INI = "F3Slic3r.ini";
	private static final String F3_SLIC3R_IDX = "F3Slic3r.idx";

	private static final String NL = "\r\n";
	private static final byte[] NLB = NL.getBytes();

	public static void main(String[] args) throws Exception {

		System.out.println("Starting merge of individual configs.");
		String outputFileName = "../resources/profiles/" + F3_SLIC3R_INI;

		String baseFileName = "F3Slic3rBASE.ini";
		String base = readFile(baseFileName);
		String prints = combineFolder("print");
		String printers = combineFolder("printer");
		String filament = combineFolder("filament");

		// Printers are written before prints even though prints were combined first; CRLF
		// separates the four blocks.
		FileOutputStream file = new FileOutputStream(outputFileName);
		file.write(base.getBytes());
		file.write(NLB);
		file.write(printers.getBytes());
		file.write(NLB);
		file.write(prints.getBytes());
		file.write(NLB);
		file.write(filament.getBytes());
		file.close();
		System.out.println("Merge done: " + outputFileName + NL);

		copyFile(F3_SLIC3R_IDX, "../resources/profiles/" + F3_SLIC3R_IDX);
		createZip("../updates/vendor_indices.zip");

		// A base line such as "config_version = 1.2.0" yields the file name "1.2.0.ini".
		String versionFilename = findCfgVersion(base) + ".ini";
		System.out.println("Copying " + F3_SLIC3R_INI + " to update folder as " + versionFilename);
		copyFile(outputFileName, "../updates/F3Slic3r/" + versionFilename);
	}

	private static String findCfgVersion(String base) throws Exception {
		// Splitting on LF leaves any CR on each line, which trim removes; the first matching line
		// wins.
		String[] lines = base.split("\n");
		for (String l : lines) {
			l = l.trim();
			if (l.startsWith("config_version")) {
				int eqIdx = l.indexOf('=');
				return l.substring(eqIdx + 1).trim();
			}
		}
		throw new Exception("Version not found in base file.");
	}

	private static void createZip(String dstFile) throws Exception {
		System.out.println("Creating zip: " + dstFile);
		File f = new File(dstFile);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		ZipEntry e = new ZipEntry(F3_SLIC3R_IDX);
		out.putNextEntry(e);
		// readFile trims the content, so the zipped index can differ in whitespace from the
		// byte-exact copy made by copyFile.
		byte[] data = readFile(F3_SLIC3R_IDX).getBytes();
		out.write(data, 0, data.length);
		out.closeEntry();
		out.close();
	}

	private static void copyFile(String src, String dst) throws IOException {
		System.out.println("Copying " + src + " -> " + dst);
		Path dstP = Paths.get(dst);
		Path srcP = Paths.get(src);
		Files.copy(srcP, dstP, StandardCopyOption.REPLACE_EXISTING);
	}

	private static String combineFolder(String folderName) {
		StringBuffer buf = new StringBuffer();

		File dir = new File(folderName);
		if (!dir.exists() || !dir.isDirectory()) {
			System.out.println("Folder:" + folderName + " not found. Aborting");
			System.exit(1);
		}

		// listFiles gives no guaranteed order, so section order in the output follows the
		// filesystem listing.
		File[] files = dir.listFiles();
		for (File f : files) {
			if (f.getName().toLowerCase().endsWith(".ini")) {
				// Every ".ini" is removed in any case, not only the suffix, so "a.ini.ini" becomes
				// "a".
				String nameWithoutIni = f.getName().replaceAll("(?i)\\.ini", "").trim();
				// Drop a trailing _DEV suffix (any case) from the section name
				if (nameWithoutIni.toLowerCase().endsWith("_dev")) {
					nameWithoutIni = nameWithoutIni.replaceAll("(?i)_DEV$", "");
				}

				buf.append(NL);
				buf.append(NL);
				// For example, print/Fast_DEV.ini becomes the header "[print:Fast]" followed by
				// the file's trimmed text.
				buf.append("[" + folderName + ":" + nameWithoutIni + "]" + NL);
				String iniPath = folderName + File.separator + f.getName();
				buf.append(readFile(iniPath));

				System.out.println("Merge:" + folderName + "\t" + nameWithoutIni);
			}
		}

		return buf.toString();
	}

	private static String readFile(String fileName) {
		FileInputStream fis = null;
		byte[] buffer = new byte[10];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int read;

		try {
			fis = new FileInputStream(fileName);
			while ((read = fis.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Bytes are decoded with the platform default charset and trimmed at both ends.
		return bytes.toString().trim();
	}
}
