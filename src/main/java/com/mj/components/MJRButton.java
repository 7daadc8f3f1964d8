/*
 * Round toggle button: paintComponent fills a circle whose colour depends on the public select
 * flag and on the model's pressed and rollover state, and contains limits clicks and hover to that
 * circle. Callers flip select directly, and setting the field triggers no repaint by itself.
 */
package com.mj.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * 圆形开关按钮。select 为 true 时（已连接）用选中的三种颜色，否则用常态的三种：常态、悬停、按下。
 */
public class MJRButton extends JButton {
    /**
     * Written directly by callers and read only while painting.
     */
    public boolean select;
    private final Color normal;
    private final Color selected;
    private final Color normalHover;
    private final Color normalPressed;
    private final Color selectedHover;
    private final Color selectedPressed;

    public MJRButton(String text, Color normal, Color selected, Color normalHover, Color normalPressed, Color selectedHover, Color selectedPressed) {
        super(text);
        this.normal = normal;
        this.selected = selected;
        this.normalHover = normalHover;
        this.normalPressed = normalPressed;
        this.selectedHover = selectedHover;
        this.selectedPressed = selectedPressed;
        setBorderPainted(false);
        setFocusPainted(false);
        setContentAreaFilled(false);
        setRolloverEnabled(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy so the antialiasing hint and colour do not leak into the superclass
        // painting, which uses the original g.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (getModel().isPressed()) {
            g2.setColor(select ? selectedPressed : normalPressed);
        } else if (getModel().isRollover()) {
            g2.setColor(select ? selectedHover : normalHover);
        } else {
            g2.setColor(select ? selected : normal);
        }
        // The diameter is the shorter side minus one so the circle stays inside the bounds; e.g.
        // 60x40 gives 39, drawn at x=(60-39)/2=10, y=0.
        int size = Math.min(getWidth(), getHeight()) - 1;
        g2.fillOval((getWidth() - size) / 2, (getHeight() - size) / 2, size, size);
        g2.dispose();
        super.paintComponent(g);
    }

    @Override
    public boolean contains(int x, int y) {
        int size = Math.min(getWidth(), getHeight());
        double dx = x - getWidth() / 2.0;
        double dy = y - getHeight() / 2.0;
        // A point is inside when its distance from the centre is at most half the shorter side;
        // for 40x40, (20,0) gives 0+400 <= 400 and is inside, while the corner (0,0) gives 800 and
        // is not.
        return dx * dx + dy * dy <= size * size / 4.0;
    }
}
