/*
 * Builds the main window as four tabs (home, node list, profile, settings), each backed by a panel
 * created once in the constructor. The static instance field is set to the newest frame so other
 * code can reach it. Selecting the home tab calls the static MainPanel.reload(), and selecting the
 * node tab calls reload() on this frame's LocationPanel. The other two tabs are not refreshed on
 * selection.
 */
package com.mj.leapvpn.ui.frame;

import com.mj.leapvpn.Const;
import com.mj.leapvpn.ui.panel.LocationPanel;
import com.mj.leapvpn.ui.panel.MainPanel;
import com.mj.leapvpn.ui.panel.MinePanel;
import com.mj.leapvpn.ui.panel.SettingsPanel;
import com.mj.leapvpn.util.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class MainFrame extends JFrame {
    /**
     * Overwritten by each construction, so it refers to the most recently built MainFrame.
     */
    public static MainFrame instance;

    public MainFrame() {
        instance = this;
        setTitle(Const.appName);
        setSize(450, 500);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setResizable(false);
        setIconImage(Const.icon.getImage());
        setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - getWidth()) / 2, (Toolkit.getDefaultToolkit().getScreenSize().height - getHeight()) / 2);

        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        MainPanel mainPanel = new MainPanel();
        // Icons come from the classpath under /image/ and are scaled to 30x30. A missing resource
        // gives a null URL, which the ImageIcon constructor rejects with an exception.
        tabbedPane.addTab("主页", ImageUtils.resizeImage(new ImageIcon(getClass().getResource("/image/主页.png")), 30, 30), mainPanel, "主页");
        LocationPanel locationPanel = new LocationPanel();
        tabbedPane.addTab("节点", ImageUtils.resizeImage(new ImageIcon(getClass().getResource("/image/列表.png")), 30, 30), locationPanel, "选择节点");
        MinePanel minePanel = new MinePanel();
        tabbedPane.addTab("我的", ImageUtils.resizeImage(new ImageIcon(getClass().getResource("/image/个人中心.png")), 30, 30), minePanel, "我的");
        SettingsPanel settingsPanel = new SettingsPanel();
        tabbedPane.addTab("设置", ImageUtils.resizeImage(new ImageIcon(getClass().getResource("/image/设置.png")), 30, 30), settingsPanel, "设置");
        // Fires only when the selection changes, so the home tab shown first is not reloaded by
        // this listener at startup.
        tabbedPane.addChangeListener(e -> {
            if (tabbedPane.getSelectedIndex() == 0) MainPanel.reload();
            if (tabbedPane.getSelectedIndex() == 1) locationPanel.reload();
        });
        add(tabbedPane, BorderLayout.CENTER);
        setVisible(true);
        // Replaces the earlier EXIT_ON_CLOSE, so closing this window disposes it instead of
        // exiting the JVM directly.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
}
