/*
 * Picks, once, the first installed font family able to render the sample Chinese text and caches a
 * bold 20-point font of that family.
 */
package com.mj.leapvpn.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

public class FontUtil {
    /**
     * Null until the first call to getDefaultFont, which then fills it.
     */
    private static Font font;

    /**
     * 第一个能显示中文的字体。
     */
    public static Font getDefaultFont() {
        if (font == null) {
            // The logical Dialog family is used when no installed family passes the check.
            String family = Font.DIALOG;
            for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
                // canDisplayUpTo returns -1 only when every character of the sample can be drawn.
                if (new Font(name, Font.PLAIN, 12).canDisplayUpTo("飞跃登录") == -1) {
                    family = name;
                    break;
                }
            }
            font = new Font(family, Font.BOLD, 20);
        }
        return font;
    }
}
