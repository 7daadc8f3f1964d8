/*
 * Keeps a single application window: each factory builds a frame, and show disposes the previous
 * one before recording the new one in currentFrame.
 */
package com.mj.leapvpn.ui;

import com.mj.leapvpn.ui.frame.LoginFrame;
import com.mj.leapvpn.ui.frame.MainFrame;

import javax.swing.JFrame;

/**
 * 窗口管理：同一时间只有一个窗口，打开新窗口时关闭旧的。
 */
public class UIManager {
    public static JFrame currentFrame;

    private static void show(JFrame frame) {
        if (currentFrame != null) {
            currentFrame.dispose();
        }
        currentFrame = frame;
    }

    public static void loginFrame() {
        // true is the auto-login variant, as opposed to loginFrameWithoutAutoLogin.
        show(new LoginFrame(true));
    }

    public static void loginFrameWithoutAutoLogin() {
        show(new LoginFrame(false));
    }

    public static void mainFrame() {
        show(new MainFrame());
    }
}
