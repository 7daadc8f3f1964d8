/*
 * Flat Swing button that paints its own background in one of three colours and then lets the look
 * and feel draw only the white label on top.
 */
package com.mj.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * 平面按钮：常态、悬停、按下三种底色，白字。
 */
public class MJButton extends JButton {
    private final Color normal;
    private final Color hover;
    private final Color pressed;

    public MJButton(String text, Color normal, Color hover, Color pressed) {
        super(text);
        this.normal = normal;
        this.hover = hover;
        this.pressed = pressed;
        setForeground(Color.WHITE);
        setBorderPainted(false);
        setFocusPainted(false);
        // Content-area filling is off so the superclass does not paint over the fill done in
        // paintComponent.
        setContentAreaFilled(false);
        setRolloverEnabled(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Disabled wins over pressed, and pressed wins over rollover, so a disabled button is
        // always grey whatever colours were passed in.
        g.setColor(!isEnabled() ? Color.GRAY : getModel().isPressed() ? pressed : getModel().isRollover() ? hover : normal);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Called after the fill so the label is drawn over the background.
        super.paintComponent(g);
    }
}
