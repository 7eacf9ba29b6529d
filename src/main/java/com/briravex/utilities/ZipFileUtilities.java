package com.briravex.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes, checks and unpacks zip archives of files.
 */
public class ZipFileUtilities {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Told about each file entry while unpacking. The first argument is the path the entry is (or
	 * would be) extracted to, the second the entry name inside the archive.
	 */
	public interface OnWorkingWithEntryFile {
		/** Returns whether the entry is extracted; false skips it. */
		boolean onEntryFileLocated(String path, String entryName);
		/** Called after the entry was extracted; false makes the unpack fail. */
		boolean onEntryFileRestored(String path, String entryName);
	}

	/**
	 * Copies until input ends; with a ZipInputStream that is the end of the current entry. Both
	 * streams are left open.
	 */
	private static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
	}

	/**
	 * files maps each entry name (such as "databases/application") to the path of the file stored
	 * under it. A failure deletes the unfinished archive and gives false.
	 */
	public static boolean createZip(String zipPath, Map<String, String> files) {
		try {
			ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
			try {
				for (Map.Entry<String, String> file : files.entrySet()) {
					// Entry names are the map keys, so no name can be added twice.
					output.putNextEntry(new ZipEntry(file.getKey()));
					InputStream input = new BufferedInputStream(new FileInputStream(file.getValue()));
					try { copy(input, output); }
					finally { input.close(); }
					output.closeEntry();
				}
			} finally { output.close(); }
			return true;
		} catch (IOException e) {
			LogUtilities.show(ZipFileUtilities.class, e);
			// By now the finally block has closed the output, so the file can be deleted.
			new File(zipPath).delete();
			return false;
		}
	}

	/**
	 * Valid means every entry reads to its end with a matching CRC and there is at least one entry
	 * (a file that is no zip at all shows no entries).
	 */
	public static boolean isValid(File file) {
		int entries = 0;
		try {
			ZipInputStream input = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				while (input.getNextEntry() != null) {
					// ZipInputStream checks the CRC only when an entry is read to its end; a
					// mismatch throws ZipException, an IOException.
					while (input.read(buffer) != -1) { }
					entries++;
				}
			} finally { input.close(); }
		} catch (IOException e) {
			LogUtilities.show(ZipFileUtilities.class, e);
			return false;
		}
		return entries > 0;
	}

	/**
	 * Extracts each file entry to folder/entryName, creating the parent folders, as far as the
	 * listener accepts it. Stops with false at the first failure.
	 */
	public static boolean unpackZip(String zipPath, String folder, OnWorkingWithEntryFile listener) {
		try {
			ZipInputStream input = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
			try {
				ZipEntry entry;
				while ((entry = input.getNextEntry()) != null) {
					// Folders are created from the file entries' paths below.
					if (entry.isDirectory()) continue;
					File target = new File(folder, entry.getName());
					if (! listener.onEntryFileLocated(target.getPath(), entry.getName())) continue;
					File parent = target.getParentFile();
					// A parent folder that cannot be made ends the unpack with false; files
					// already extracted stay.
					if ((parent != null) && ! parent.isDirectory() && ! parent.mkdirs()) return false;
					OutputStream output = new BufferedOutputStream(new FileOutputStream(target));
					// Copies only this entry.
					try { copy(input, output); }
					finally { output.close(); }
					// The file has been written already, and stays, when the listener rejects it.
					if (! listener.onEntryFileRestored(target.getPath(), entry.getName())) return false;
				}
			} finally { input.close(); }
			return true;
		} catch (IOException e) {
			LogUtilities.show(ZipFileUtilities.class, e);
			return false;
		}
	}

}
