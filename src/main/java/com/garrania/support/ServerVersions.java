/*
 * Reads the server's XML version list into VersionItem records, then picks the record that matches
 * a target, resolution and tag. loadFromFile must run first, since findItem searches only what the
 * latest load kept.
 */
package com.garrania.support;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The server's version list, an XML file of items:
 * {@code <versions><item target="" resolution="" tag="" versin="" resVersion="" apkUrl="" resUrl=""/></versions>}.
 */
public class ServerVersions {
    public static class VersionItem {
        public String target;
        public String resolution;
        public String tag;
        public int version;
        public int resVersion;
        public String apkUrl;
        public String resUrl;
    }

    private final List<VersionItem> items = new ArrayList<VersionItem>();

    public boolean loadFromFile(String path) {
        // Clearing first means a failed load keeps no older list, but items parsed before the
        // failure stay.
        items.clear();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(path)).getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                VersionItem item = new VersionItem();
                item.target = e.getAttribute("target");
                item.resolution = e.getAttribute("resolution");
                item.tag = e.getAttribute("tag");
                // getAttribute returns "" for a missing attribute, so an item without a numeric
                // versin or resVersion makes parseInt throw and the whole load report false.
                item.version = Integer.parseInt(e.getAttribute("versin"));
                item.resVersion = Integer.parseInt(e.getAttribute("resVersion"));
                item.apkUrl = e.getAttribute("apkUrl");
                item.resUrl = e.getAttribute("resUrl");
                items.add(item);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * All three strings must match exactly and by case; the first match in file order wins, and
     * null means none matched.
     */
    public VersionItem findItem(String target, String resolution, String tag) {
        for (VersionItem item : items) {
            if (item.target.equals(target) && item.resolution.equals(resolution)
                    && item.tag.equals(tag)) {
                return item;
            }
        }
        return null;
    }
}
