/*
 * Entry point. It records whether the JVM is headless and hands a headless run to the console
 * Main. Otherwise it initializes, stops any running core and proxy, registers a shutdown hook that
 * does the same on exit, builds an undecorated loading dialog and opens the login frame.
 */
package com.mj.leapvpn;

import com.mj.components.Colors;
import com.mj.leapvpn.call.Call;
import com.mj.leapvpn.ui.UIManager;
import com.mj.leapvpn.util.Utils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class Main {
    public static void main(String[] args) {
        Utils.setAndCheckEnv();
        // The assignment inside the condition stores the flag before either branch runs, so
        // everything called afterwards sees it in Const.headless.
        if (Const.headless = GraphicsEnvironment.isHeadless()) {
            com.mj.leapvpn.console.Main.main(args);
        } else {
            Utils.initialization();
            // Executor.stop also kills a core left running by an earlier run, found by its path,
            // so a fresh GUI session starts with no core and the system proxy off.
            Call.stop();
            Runtime.getRuntime().addShutdownHook(new Thread(Call::stop));
            JDialog dialog = new JDialog();
            // Centres a 350 by 100 dialog, the same size passed to setBounds.
            Point point = Utils.getCenterPoint(new Dimension(350, 100));
            dialog.setBounds(point.x, point.y, 350, 100);
            dialog.setUndecorated(true);
            dialog.getRootPane().setBorder(new LineBorder(Colors.DIALOG_BORDER));
            dialog.setLayout(new FlowLayout());
            dialog.add(new JLabel("                              飞跃VPN                             "));
            dialog.add(new JLabel("加载中，请稍后..."));
            dialog.add(new JLabel("          有问题请联系support@leapvpn.example          "));
            JButton button = new JButton("官网（点击复制）：" + Const.officialWebsite);
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    Utils.setClipboardString(Const.officialWebsite);
                }
            });
            button.setBounds(0, 70, 350, 30);
            dialog.add(button);
            UIManager.loginFrame();
        }
    }
}
