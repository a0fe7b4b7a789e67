/*
 * Runs off the main thread to bring the intro videos and static images under the app's files
 * directory in line with a remote manifest. After a 3 second pause it downloads the manifest and
 * stops if it matches active.txt, or the bundled manifest asset when active.txt is absent.
 * Otherwise each entry is taken from the local copy, the bundled asset or the remote file, each
 * checked by size and MD5. Any failure ends the run before active.txt is written, so the next run
 * tries again. On success unlisted files are deleted, the manifest is saved as active.txt and
 * KNTTIntroManager's cached lists are cleared.
 */
package com.brisaro.HOGame;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;

/**
 * KNTT: đồng bộ video bumper + ảnh static từ CDN.
 * Mỗi file giữ bản đúng MD5: file đã có, nếu không thì asset gốc, nếu không thì tải từ CDN.
 * Chạy nền.
 */
public class KNTTMediaSync implements Runnable {

    /**
     * Base for both the manifest URL and the media file URLs; a system property can override it.
     */
    private static final String BASE = System.getProperty("kntt.media.base", "https://res.portal.example/3DS/media_load/");

    private KNTTGameApp mApp;

    public KNTTMediaSync(KNTTGameApp app) {
        mApp = app;
    }

    @Override
    public void run() {
        try {
            // chờ một chút lúc startup trước khi đồng bộ
            Thread.sleep(3000);
            final KNTTGameApp app = mApp;
            if (app == null) return;

            final URLConnection manifestConn = new URL(BASE + "manifest.txt").openConnection();
            manifestConn.setConnectTimeout(8000);
            manifestConn.setReadTimeout(15000);
            manifestConn.setUseCaches(false);
            byte[] manifestData = readBytes(manifestConn.getInputStream());
            if (manifestData == null) return;
            // The raw bytes are kept too, because those are what is saved to active.txt and
            // compared on the next run.
            final String manifest = new String(manifestData, "UTF-8");

            final File root = app.getFilesDir();
            if (root == null) return;
            final File mediaRoot = new File(root, "kntt_media");
            final File activeFile = new File(mediaRoot, "active.txt");

            // CDN chưa đổi thì không cần chạm ổ đĩa/mạng tiếp
            String activeManifest = null;
            try {
                byte[] activeData = readBytes(activeFile.isFile()
                        ? new FileInputStream(activeFile)
                        : app.getAssets().open("kntt_intro/manifest.txt"));
                if (activeData != null) activeManifest = new String(activeData, "UTF-8");
            } catch (final Throwable ex) { }
            if (activeManifest != null && manifest.equals(activeManifest)) return;

            final File introDir = new File(mediaRoot, "kntt_intro");
            introDir.mkdirs();
            final File staticDir = new File(mediaRoot, "kntt_static");
            staticDir.mkdirs();

            final HashSet<String> keep = new HashSet<>();
            // Each entry line holds at least five space-separated fields: kind, local name, MD5,
            // byte size and remote name. Blank, # and VER lines are skipped, and a non-numeric
            // size throws and ends the run in the outer catch.
            final String[] lines = manifest.split("\n");
            for (int i = 0; i < lines.length; ++i) {
                final String line = lines[i].trim();
                if (line.length() <= 0 || line.startsWith("#") || line.startsWith("VER ")) continue;
                final String[] p = line.split(" ");
                if (p.length < 5) continue;
                final String name = p[1];
                // A rejected name ends the whole sync rather than skipping the line, so nothing is
                // cleaned up or activated.
                if (name.contains("/") || name.contains("..")) return; // chặn path traversal
                File target;
                String localName;
                // BG entries go to the static folder and take their fallback from the kntt_static
                // assets; every other kind uses the intro folder.
                if ("BG".equals(p[0])) {
                    target = new File(staticDir, name);
                    localName = "kntt_static";
                } else {
                    target = new File(introDir, name);
                    localName = "kntt_intro";
                }
                if (!ensureOneFile(app, localName, name, target, Integer.parseInt(p[3]), p[2], p[4])) return;
                keep.add(name);
            }

            // The keep set holds names from both folders, so a name listed for one folder is also
            // kept in the other.
            if (keep.size() <= 0) return;
            cleanStaleDir(introDir, keep);
            cleanStaleDir(staticDir, keep);
            if (writeBytesAtomic(activeFile, manifestData)) {
                // reset cache để KNTTIntroManager nạp lại danh sách file
                KNTTIntroManager.sVideos = null;
                KNTTIntroManager.sStatics = null;
                Log.i("KNTTIntro", "CDN media hot-synced OK");
            }
        } catch (final Throwable ex) {
            // mọi lỗi mạng/FS đều bỏ qua
        }
    }

    /**
     * Returns true once target holds bytes of the stated size and MD5. It tries three sources in
     * order: the existing file, then the bundled asset localName/fileName copied over, then a
     * download of remoteName. Each step swallows its errors so the next source is tried; false
     * means no source matched or the write failed.
     */
    public static boolean ensureOneFile(KNTTGameApp app, String localName, String fileName, File target, int size, String md5, String remoteName) {
        try {
            if (target.isFile() && checkMd5(readBytes(new FileInputStream(target)), size, md5)) return true;
        } catch (final Throwable ex) { }
        try {
            final byte[] assetBytes = readBytes(app.getAssets().open(localName + "/" + fileName));
            if (checkMd5(assetBytes, size, md5) && writeBytesAtomic(target, assetBytes)) return true;
        } catch (final Throwable ex) { }
        try {
            final URLConnection conn = new URL(BASE + remoteName).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(25000);
            final byte[] cdnBytes = readBytes(conn.getInputStream());
            if (checkMd5(cdnBytes, size, md5)) return writeBytesAtomic(target, cdnBytes);
        } catch (final Throwable ex) { }
        return false;
    }

    /**
     * Deletes every entry of dir whose name is not in keep, which also removes leftover .tmp
     * files. listFiles returns null for a missing directory.
     */
    public static void cleanStaleDir(File dir, HashSet<String> keep) {
        try {
            final File[] files = dir.listFiles();
            if (files == null) return;
            for (int i = 0; i < files.length; ++i) {
                if (!keep.contains(files[i].getName())) files[i].delete();
            }
        } catch (final Throwable ex) {
        }
    }

    /**
     * Size is compared first, so data of the wrong length is never hashed. %032x pads with leading
     * zeros: a digest whose first byte is 0 still gives 32 hex digits. The comparison ignores
     * case.
     */
    public static boolean checkMd5(byte[] data, int size, String md5) {
        try {
            if (data == null || md5 == null || data.length != size) return false;
            final String hash = String.format(Locale.US, "%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
            return hash.equalsIgnoreCase(md5);
        } catch (final Throwable ex) {
            return false;
        }
    }

    /**
     * Reads to the end of the stream and closes it on both success and failure. Returns null for a
     * null stream or a read error, and an empty array for an empty stream.
     */
    public static byte[] readBytes(InputStream in) {
        try {
            if (in == null) return null;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (final Throwable ex) {
            try { if (in != null) in.close(); } catch (final Throwable ignore) { }
            return null;
        }
    }

    /**
     * Writes to a sibling .tmp file, then deletes target and renames the temp file over it, so a
     * failed write leaves target untouched. Returns the result of the rename.
     */
    public static boolean writeBytesAtomic(File target, byte[] data) {
        try {
            final File tmp = new File(target.getAbsolutePath() + ".tmp");
            try (final FileOutputStream out = new FileOutputStream(tmp)) { out.write(data); }
            target.delete();
            return tmp.renameTo(target);
        } catch (final Throwable ex) {
            return false;
        }
    }
}
