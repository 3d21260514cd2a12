package de.valrovik.stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Part of the update-server stand-in (see {@link UpdateServer}): packs a dataset folder (the
 * engine stand-in's format, a folder with entry.dat) into the dataset zip the app installs, whose
 * one top-level folder is the dataset's, and reads a zip's built and data times from its entry.dat.
 */
public final class DatasetZip {
    private DatasetZip() {
    }

    /**
     * Zips {@code dataset} (its folder becomes the zip's top-level entry) into {@code zip}.
     */
    public static File pack(final File dataset, final File zip) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            add(out, dataset, dataset.getName() + "/");
        }
        return zip;
    }

    private static void add(final ZipOutputStream out, final File dir, final String prefix) throws IOException {
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                add(out, file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }

    /**
     * @return the {@code built} and {@code data} times (ms) of the dataset record of the zip's entry.dat
     */
    static long[] times(final File zip) throws IOException {
        final long[] times = new long[2];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().endsWith("/entry.dat")) {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    boolean inDataset = false;
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        if (!line.isEmpty() && !Character.isWhitespace(line.charAt(0))) {
                            inDataset = line.trim().equals("dataset");
                        } else if (inDataset && line.trim().startsWith("built ")) {
                            times[0] = Long.parseLong(line.trim().substring(6).trim());
                        } else if (inDataset && line.trim().startsWith("data ")) {
                            times[1] = Long.parseLong(line.trim().substring(5).trim());
                        }
                    }
                    break;
                }
            }
        }
        return times;
    }
}
