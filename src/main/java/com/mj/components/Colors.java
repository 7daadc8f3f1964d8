/*
 * Shared colours for the custom Swing widgets and dialogs: a border grey, the blue main colour
 * with a darker shade, and red for errors.
 */
package com.mj.components;

import java.awt.Color;

public class Colors {
    public static final Color DIALOG_BORDER = new Color(160, 160, 160);
    public static final Color MAIN_COLOR = new Color(64, 158, 255);
    public static final Color MAIN_COLOR_DARKER = new Color(40, 120, 215);
    public static final Color RED = new Color(220, 50, 50);
}
