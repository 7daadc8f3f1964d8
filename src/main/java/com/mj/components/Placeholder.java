/*
 * Draws the hint for MJTextField and MJPasswordField after their normal painting, and only when
 * the document is empty and a hint is set.
 */
package com.mj.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.text.JTextComponent;

/**
 * MJTextField 与 MJPasswordField 共用的提示绘制。
 */
class Placeholder {
    static void paint(JTextComponent field, Graphics g, String placeholder) {
        if (placeholder == null || field.getDocument().getLength() > 0) {
            return;
        }
        Insets insets = field.getInsets();
        g.setColor(Color.GRAY);
        g.setFont(field.getFont());
        // Centres the text vertically; e.g. height 36, ascent 14 and descent 4 give the baseline
        // (36+14-4)/2 = 23.
        int baseline = (field.getHeight() + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2;
        g.drawString(placeholder, insets.left + 2, baseline);
    }
}
