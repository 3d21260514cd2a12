package app.cache.store.source;

import app.cache.store.PackageStore;
import app.model.InstallInfo;
import app.model.ResourceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Extracts a ZIP package into the folder represented by the version
 * identifier of the {@link InstallInfo record}. The archive file is to be
 * supplied via the provided {@link ProgressInputStream}.
 *
 * The top-level entries of the archives processed through this
 * instance are recorded in the {@link PackageStore}.
 */
public class ZipExtractor implements ContentWriter
{
    /**
     * Splits on both '/' and '\', so archives using either separator yield the same top-level
     * name.
     */
    private static final Pattern separatorPattern =
            Pattern.compile(Pattern.quote("/") + "|" + Pattern.quote("\\"));

    private final PackageStore store;
    private final boolean trackProgress;

    /**
     * Creates a new instance, associated to the provided store. Novel
     * top-level entries found in the ZIP file being processed are added
     * to the store.
     * @param store the target store
     * @param trackProgress tells whether unpacked bytes are to be tracked
     */
    public ZipExtractor(PackageStore store, boolean trackProgress) {
        this.store = store;
        this.trackProgress = trackProgress;
    }

    /**
     * Both sides are canonical paths, so ".." segments and symlinks are resolved before comparing.
     * The caller must pass an already canonical parent. Appending the separator keeps "/base2"
     * from passing as inside "/base".
     */
    private void checkInside(String parent, File file) throws IOException {
        var absolute = file.getCanonicalPath();

        // the entry must be the base folder itself or lie below it
        if (!absolute.equals(parent) && !absolute.startsWith(parent + File.separator)) {
            throw new ZipException("Hierarchy violation");
        }
    }

    /**
     * Creates missing parent folders, because an archive may list files without their directory
     * entries. On a read or write failure the partial file is closed, deleted, and the exception
     * rethrown. The input is left open so the next entry can be read.
     */
    private void copyStream(File file, InputStream input) throws IOException {
        var parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            ensureDirectory(parent);
        }
        var output = new FileOutputStream(file);
        // 10 KiB copy buffer, which is 10 * 1024 = 10240 bytes.
        var buffer = new byte[10*1024];
        int count;

        try {
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            output.flush();
            output.close();
        }
        catch (IOException e) {
            try {
                output.close();
            }
            catch (IOException ignored) {
                // fall through
            }
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            throw e;
        }
    }

    /**
     * The result of mkdirs is ignored. The second isDirectory check decides, so a folder that
     * already exists counts as success, while a plain file at that path fails.
     */
    private void ensureDirectory(File dir) throws IOException
    {
        if (!dir.isDirectory())
            dir.mkdirs();
        if (!dir.isDirectory())
            throw new IOException(
                    "failed to create directory '" + dir.getAbsolutePath() + "'");
    }

    /**
     * Tags the first path segment and writes the record to the store only when the tag is new.
     * This means the store is written at most once per distinct top-level name.
     */
    private void recordTopLevel(InstallInfo info, String fileName) {
        var parts = separatorPattern.split(fileName);

        if (!info.getTags().contains(parts[0])) {
            info.addTag(parts[0]);
            store.put(info);
        }
    }

    @Override
    public void write(InstallInfo info, ResourceInfo resource, ProgressInputStream input) throws IOException {
        // A relative version string resolves against the process working directory.
        var baseDir = new File(info.getVersion());
        var baseCanonical = baseDir.getCanonicalPath();
        // Without tracking, the length is reset to 0 once. With tracking, it is set before each
        // entry to the byte count reported by the input stream.
        if (!trackProgress) {
            resource.setLength(0L);
        }
        var zis = new ZipInputStream(input);

        try {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                if (trackProgress) {
                    resource.setLength(input.getBytesRead());
                }
                var file = new File(baseDir, zipEntry.getName());
                // Runs before tagging and writing, so an entry that escapes the base folder aborts
                // with a ZipException before anything is recorded or written for it.
                checkInside(baseCanonical, file);
                recordTopLevel(info, zipEntry.getName());

                if (zipEntry.isDirectory())
                    ensureDirectory(file);
                else
                    copyStream(file, zis);
                // Skips any unread data of the entry before moving to the next one.
                zis.closeEntry();
            }
        }
        finally {
            // Closing the ZipInputStream also closes the wrapped input stream.
            zis.close();
        }
    }
}
