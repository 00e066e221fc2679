/*
 * Extracts each entry of a zip archive under a destination folder, refusing any entry whose
 * resolved path falls outside it, and streams each file entry to disk through an 8 KB buffer.
 */
package net.miridor.miridorCheckin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder.
 */
public final class ZipUtility {

	private ZipUtility() {
	}

	public static void unzip(final File zipFile, final File destDir) throws IOException {

		// The trailing separator makes the prefix test match whole folder names only: with a
		// destination of /data/out, a resolved path /data/outside/x does not start with
		// "/data/out/" and is refused.
		String destPath = destDir.getCanonicalPath() + File.separator;

		ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));

		try {
			// getNextEntry moves the one stream to the next entry, so copy reads from zip directly
			// and stops at the end of that entry rather than the archive.
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {

				File target = new File(destDir, entry.getName());

				// An entry may not leave the destination folder.
				if (!target.getCanonicalPath().startsWith(destPath)) {
					// The check comes before any mkdirs or write, so a refused entry creates
					// nothing, while entries extracted before it stay on disk.
					throw new IOException("Entry outside the destination: " + entry.getName());
				}

				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent folders are made here because a file entry can appear before, or
					// without, an entry for its folder.
					target.getParentFile().mkdirs();
					copy(zip, target);
				}

				zip.closeEntry();

			}
		} finally {
			// Runs even when an entry is refused or a copy fails.
			zip.close();
		}

		LogZg.debug(ZipUtility.class, "[ZIP] " + zipFile + " unzipped into " + destDir);

	}

	private static void copy(final InputStream in, final File target) throws IOException {

		OutputStream out = new FileOutputStream(target);

		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}

	}

}
