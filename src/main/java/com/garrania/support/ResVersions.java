/*
 * Reads a resource version list into a version number and two maps keyed by file path, one for MD5
 * and one for size, both kept in file order. The list can come from an asset, a plain file or the
 * matching entry of a zip. Each load replaces what an earlier one read.
 */
package com.garrania.support;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A resource version list, plain text: the version on the first line, then one line per file,
 * "path md5 size". The server sends it inside resVersion.zip; the APK ships one in its assets.
 */
public class ResVersions {
    private int version = 0;
    private final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, Long> sizeMap = new LinkedHashMap<String, Long>();

    public boolean loadFromFile(String path, boolean fromAssets) {
        try (InputStream in = fromAssets ? App.getContext().getAssets().open(path)
                : new FileInputStream(path)) {
            // Any read or parse failure is caught here and reported as false.
            return load(in);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean loadFromZip(String zipPath) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            // Only the first entry whose name ends with the list's file name is read, from the zip
            // stream positioned at that entry; a zip with no such entry gives false.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(Config.RESOURCE_VERSION_FILE_NAME)) {
                    return load(zip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean load(InputStream in) throws Exception {
        map.clear();
        sizeMap.clear();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
        // An empty stream makes readLine return null, so the call throws and the caller reports
        // false. A failure on a later line leaves the maps holding the lines read so far.
        version = Integer.parseInt(reader.readLine().trim());
        for (String line; (line = reader.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+");
            // Lines without exactly three fields, such as blank ones, are skipped; "res/a.png 0cc1
            // 512" gives key res/a.png, MD5 0cc1 and size 512.
            if (parts.length == 3) {
                map.put(parts[0], parts[1]);
                sizeMap.put(parts[0], Long.parseLong(parts[2]));
            }
        }
        return true;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the live map, so a later load changes what callers already hold.
     */
    public HashMap<String, String> getMap() {
        return map;
    }

    public HashMap<String, Long> getSizeMap() {
        return sizeMap;
    }

    /** Records every file's MD5 under its path. */
    public void assignToSharedpreferences(SharedPreferences.Editor editor) {
        for (String path : map.keySet()) {
            editor.putString(path, map.get(path));
        }
        editor.commit();
    }
}
