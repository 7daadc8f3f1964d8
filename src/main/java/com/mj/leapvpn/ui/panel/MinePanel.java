/*
 * Builds the account tab, showing the version, user name and VIP expiry, with buttons to buy VIP,
 * change the password and log out. `vipLabel` is static, so `reload` can refresh the expiry from
 * other panels after `Const.user` has been replaced.
 */
package com.mj.leapvpn.ui.panel;

import com.mj.leapvpn.Const;
import com.mj.leapvpn.call.Call;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.UIManager;
import com.mj.leapvpn.ui.dialog.ChangePwdDialog;
import com.mj.leapvpn.ui.dialog.ChooseVipDialog;
import com.mj.leapvpn.ui.frame.MainFrame;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MinePanel extends JPanel {
    public static JLabel usernameLabel;
    public static JLabel vipLabel;

    public MinePanel() {
        setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

        JLabel label = new JLabel("版本: " + Const.version);
        add(label);

        JLabel br = new JLabel();
        br.setPreferredSize(new Dimension(400, 10));
        add(br);

        usernameLabel = new JLabel("用户名: " + Const.user.getUsername());
        add(usernameLabel);

        br = new JLabel();
        br.setPreferredSize(new Dimension(400, 10));
        add(br);

        vipLabel = new JLabel("Vip到期时间: " + new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date(Const.user.getVip())));
        add(vipLabel);

        br = new JLabel();
        br.setPreferredSize(new Dimension(400, 10));
        add(br);

        JButton updateVipButton = new JButton("升级Vip");
        updateVipButton.addActionListener(e -> new ChooseVipDialog(MainFrame.instance));
        add(updateVipButton);

        br = new JLabel();
        br.setPreferredSize(new Dimension(400, 10));
        add(br);

        JButton changePwd = new JButton("修改密码");
        // The email is read when the button is clicked, so it comes from the current user.
        changePwd.addActionListener(e -> new ChangePwdDialog(MainFrame.instance, Const.user.getEmail()));
        add(changePwd);

        br = new JLabel();
        br.setPreferredSize(new Dimension(400, 10));
        add(br);

        JButton logoutButton = new JButton("退出登录");
        logoutButton.addActionListener(e -> {
            // Only when the server confirms the logout is the user cleared, any connection stopped
            // and the login screen shown; on failure the session is kept and an error appears.
            if (HttpService.logout()) {
                Const.user = null;
                Call.stop();
                UIManager.loginFrameWithoutAutoLogin();
            } else JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
        });
        add(logoutButton);
    }

    /**
     * Reads `Const.user`, so a panel must already have been built and a user must be logged in.
     */
    public static void reload() {
        vipLabel.setText("Vip到期时间: " + new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date(Const.user.getVip())));
    }
}
