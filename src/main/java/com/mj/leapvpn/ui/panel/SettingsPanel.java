/*
 * Shows three check boxes bound to `Const.autoConnect`, `Const.pac` and `Const.autoLogin`. Each
 * box starts from the saved value, and any toggle writes the new value back and saves it through
 * `DataUtil`. The PAC flag is read by `MainPanel.vpnChanged` on the next connect. The auto-connect
 * flag is read when a `MainPanel` is built.
 */
package com.mj.leapvpn.ui.panel;

import com.mj.leapvpn.Const;
import com.mj.leapvpn.util.DataUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SettingsPanel extends JPanel implements ActionListener {
    public static JCheckBox autoConnectBox;
    public static JCheckBox pacBox;
    public static JCheckBox autoLoginBox;

    public SettingsPanel() {
        setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));

        JLabel label = new JLabel("版本: " + Const.version);
        add(label);

        JLabel br = new JLabel();
        br.setPreferredSize(new Dimension(300, 10));
        add(br);

        br = new JLabel();
        br.setPreferredSize(new Dimension(300, 10));
        add(br);

        autoConnectBox = new JCheckBox("启动时自动连接Vpn");
        autoConnectBox.addActionListener(this);
        add(autoConnectBox);

        pacBox = new JCheckBox("启用PAC模式（国内网站不用经过Vpn代理）");
        pacBox.addActionListener(this);
        add(pacBox);

        br = new JLabel();
        br.setPreferredSize(new Dimension(40, 10));
        add(br);

        autoLoginBox = new JCheckBox("自动登录");
        autoLoginBox.addActionListener(this);
        add(autoLoginBox);

        //根据上次用户设定状态更新各选项
        autoConnectBox.setSelected(Const.autoConnect);
        // `setSelected` fires no `ActionEvent`, so restoring the saved state here does not trigger
        // a save.
        pacBox.setSelected(Const.pac);
        autoLoginBox.setSelected(Const.autoLogin);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The box that fired is found by identity, and only its flag is changed.
        if (e.getSource() == autoConnectBox)
            Const.autoConnect = autoConnectBox.isSelected();
        else if (e.getSource() == pacBox)
            Const.pac = pacBox.isSelected();
        else if (e.getSource() == autoLoginBox)
            Const.autoLogin = autoLoginBox.isSelected();
        // Saves after every toggle, so each change is stored at once.
        DataUtil.save();
    }
}
