/*
 * Replacement for the utility library's file helpers.
 */
package jp.co.vellato.android.extension;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.vellato.android.extension.graphics.BitmapEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileEx {
    public static String readText(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    public static void writeText(String path, String text) throws IOException {
        writeByteArray(text.getBytes(StandardCharsets.UTF_8), path);
    }

    public static void writeByteArray(byte[] data, String path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** The part after the last dot: "frame.png" gives "png", a name without a dot gives "". */
    public static String getSuffix(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    public static void copyFile(String src, String dst) throws IOException {
        copyFile(new File(src), dst);
    }

    public static void copyFile(File src, String dst) throws IOException {
        writeByteArray(Files.readAllBytes(src.toPath()), dst);
    }

    /**
     * The app's folder on external storage, or null when there is none.
     * @param withSeparator true to end the path with File.separator
     */
    public static String getDefaultStoragePath(Context context, boolean withSeparator) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        return dir.getAbsolutePath() + (withSeparator ? File.separator : "");
    }

    public static void writeBitmapAsJpeg(Bitmap bitmap, String path, int quality) throws IOException {
        BitmapEx.saveBitmap(path, bitmap, Bitmap.CompressFormat.JPEG, quality);
    }

    /** Zips each file of dir into zipPath as an entry under its own name. */
    public static void createZipArchive(String dir, String zipPath) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            for (File f : new File(dir).listFiles()) {
                if (f.isFile()) {
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    zip.write(Files.readAllBytes(f.toPath()));
                    zip.closeEntry();
                }
            }
        } finally {
            zip.close();
        }
    }

    /** Deletes dir with everything below it. */
    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        dir.delete();
    }
}
