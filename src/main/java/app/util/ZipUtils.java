/*
 * Unpacks a zip archive into a folder, writing each file entry and making each directory entry in
 * the order the archive lists them.
 */
package app.util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipUtils {

    /**
     * Extracts every entry under destDir; names are read as ISO-8859-1.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        // ISO-8859-1 maps every byte to one character, so entry names with bytes that are invalid
        // in the default UTF-8 still decode instead of failing.
        try (ZipFile zip = new ZipFile(new File(zipPath), StandardCharsets.ISO_8859_1)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The entry name is joined to destDir as it stands, so "a/b.txt" lands at
                // destDir/a/b.txt.
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    // copyInputStreamToFile creates missing parent folders and replaces an
                    // existing file, so a file entry extracts even when no directory entry
                    // precedes it.
                    FileUtils.copyInputStreamToFile(in, target);
                }
            }
        }
    }
}
