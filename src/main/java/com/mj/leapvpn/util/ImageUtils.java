/*
 * Loads Swing icons from classpath resources and scales them; getFlagsFromLocation builds a map
 * from location id to a 30 by 20 flag icon for each Location.
 */
package com.mj.leapvpn.util;

import com.mj.leapvpn.model.Location;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public class ImageUtils {
    public static ImageIcon resizeImage(ImageIcon icon, int width, int height) {
        // SCALE_SMOOTH favours image quality over scaling speed.
        return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }

    public static ImageIcon getIcon(String path) {
        // A path starting with "/" is looked up from the root of the classpath instead of this
        // class's package.
        return new ImageIcon(ImageUtils.class.getResource(path));
    }

    /**
     * 每个节点的旗帜（/image/flag/节点名.png），按节点 id 存放；没有图片时为空白。
     */
    public static Map<Integer, ImageIcon> getFlagsFromLocation(List<Location> locations) {
        Map<Integer, ImageIcon> flags = new HashMap<>();
        for (Location location : locations) {
            URL url = ImageUtils.class.getResource("/image/flag/" + location.getLocationName() + ".png");
            // A transparent image of the final size stands in for a missing flag, so every
            // location gets an entry and its row keeps the same layout.
            ImageIcon flag = url != null ? new ImageIcon(url) : new ImageIcon(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB));
            // When two locations share an id, the later one's flag replaces the earlier.
            flags.put(location.getLocationId(), resizeImage(flag, 30, 20));
        }
        return flags;
    }
}
