/*
 * Text field that draws a grey hint while empty; the hint is painted after the normal field so it
 * sits over the blank background.
 */
package com.mj.components;

import java.awt.Graphics;

import javax.swing.JTextField;

/**
 * 输入框：内容为空时显示灰色提示。
 */
public class MJTextField extends JTextField {
    private String placeholder;

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Placeholder.paint(this, g, placeholder);
    }
}
