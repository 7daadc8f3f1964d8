/*
 * Builds the main tab: the current location, a connect toggle button, the VIP expiry time, an
 * Android download link and a daily sign-in button. Its components and timer are static, so other
 * panels can call `vpnChanged` and `reload` once a `MainPanel` has been built. `vpnChanged`
 * switches the connection on or off depending on `Const.connected`. A connect first refreshes the
 * user, then asks the server for connection data for the chosen location and hands it to `Call`.
 * While the user is a VIP, `waitThread` sleeps until the VIP expiry time and then disconnects if a
 * connection is open.
 */
package com.mj.leapvpn.ui.panel;

import com.mj.components.MJRButton;
import com.mj.leapvpn.Const;
import com.mj.leapvpn.call.Call;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.dialog.VipOvertimeDialog;
import com.mj.leapvpn.ui.frame.MainFrame;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.ImageUtils;
import com.mj.leapvpn.util.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MainPanel extends JPanel implements MouseListener, MouseMotionListener {
    public static JLabel currentLocationLabel;
    public static MJRButton connectButton;
    public static JButton signInButton;
    public static JLabel vipOvertimeLabel;
    /**
     * At most one timer is meant to be live: `reload` interrupts the old one before starting a new
     * one.
     */
    public static Thread waitThread;

    public MainPanel() {
        setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

        currentLocationLabel = new JLabel("当前选择的节点: " + Const.currentLocation);
        add(currentLocationLabel);

        // An empty label of fixed width fills the rest of the row, so `FlowLayout` wraps the next
        // component onto a new line.
        JLabel br = new JLabel();
        br.setPreferredSize(new Dimension(300, 10));
        add(br);

        connectButton = new MJRButton("一键连接", Color.lightGray, Color.ORANGE, new Color(180, 192, 192), Color.darkGray, new Color(245, 200, 0), new Color(255, 220, 0));
        connectButton.setIcon(ImageUtils.resizeImage(new ImageIcon(getClass().getResource("/image/连接.png")), 30, 30));
        connectButton.setPreferredSize(new Dimension(200, 200));
        connectButton.addMouseListener(this);
        add(connectButton);

        br = new JLabel();
        br.setPreferredSize(new Dimension(330, 10));
        add(br);

        // `getVip()` is used as epoch milliseconds and shown as year, month, day, hour, minute and
        // second.
        vipOvertimeLabel = new JLabel("Vip到期时间: " + new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date(Const.user.getVip())));
        add(vipOvertimeLabel);

        JLabel label = new JLabel("手机版下载地址(点击复制): ");
        add(label);
        JButton androidUrl = new JButton();
        androidUrl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Copies whatever text the button holds, which stays empty until the background
                // fetch below fills it in.
                Utils.setClipboardString(androidUrl.getText());
            }
        });
        add(androidUrl);
        // The fetch runs off the constructor's thread; a null result shows an error and leaves the
        // button blank.
        new Thread(() -> {
            String s = HttpService.getAndroidUrl();
            if (s == null) JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
            else androidUrl.setText(s);
        }).start();

        signInButton = new JButton("每日签到");
        new Thread(() -> {
            String signInInfo = HttpService.getSignInInfo();
            // The reward text returned by the server is appended to the button label.
            if (signInInfo != null) signInButton.setText(signInButton.getText() + "(增加时长" + signInInfo + ")");
            else JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
        }).start();
        signInButton.addActionListener(e -> {
            // Disabling the button here blocks a second sign-in while a request is still running;
            // it is enabled again as soon as the server answers, whatever the answer.
            if (!signInButton.isEnabled()) return;
            signInButton.setEnabled(false);
            new Thread(() -> {
                int errno = HttpService.signIn();
                signInButton.setEnabled(true);
                // Codes: 0 means success, 1 not logged in, 2 already signed in today, and anything
                // else is treated as a server failure.
                switch (errno) {
                    case 0 -> {
                        // Logs in again to get the new VIP expiry, then `reload` in both panels
                        // refreshes the labels and restarts the expiry timer from the new value.
                        Const.user = HttpService.login(Const.user.getUsername(), Const.user.getPassword());
                        reload();
                        MinePanel.reload();
                        JOptionPane.showMessageDialog(null, "签到成功", "签到成功", JOptionPane.INFORMATION_MESSAGE);
                    }
                    case 1 -> JOptionPane.showMessageDialog(null, "错误", "未登录", JOptionPane.ERROR_MESSAGE);
                    case 2 -> new VipOvertimeDialog(MainFrame.instance, "已签到，是否购买Vip", "今日已签到，请明天再来或购买Vip");
                    default -> JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
                }
            }).start();
        });
        add(signInButton);

        // Auto-connect runs only when a real location (id not 0) has been saved.
        if (Const.autoConnect && Const.currentLocation.getLocationId() != 0) vpnChanged();

        // The timer is only started for a VIP user. A non-VIP user without auto-connect is shown
        // the VIP dialog at once; with auto-connect, the dialog comes from `vpnChanged` if it
        // runs.
        if (Utils.isVip()) {
            waitThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Sleeps for the VIP time still left; for example, an expiry 60000 ms away
                        // gives a one-minute sleep.
                        Thread.sleep(Const.user.getVip()-System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        // Catching the exception clears the interrupt flag, so it is set again
                        // here. The check below then sees it, which is how `reload` stops an
                        // outdated timer without disconnecting.
                        interrupt();
                    }
                    if (Const.connected && !isInterrupted()) {
                        MainPanel.vpnChanged();
                        new VipOvertimeDialog(MainFrame.instance);
                    }
                }
            };
            waitThread.start();
        } else if (!Const.autoConnect) new VipOvertimeDialog(MainFrame.instance);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // A click anywhere on the button toggles the connection.
        vpnChanged();
    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // The hover colour depends on whether a connection is open.
        connectButton.setBackground(Const.connected ? new Color(245, 200, 0) : new Color(180, 192, 192));
    }

    @Override
    public void mouseExited(MouseEvent e) {
        connectButton.setBackground(Const.connected ? Color.ORANGE : Color.LIGHT_GRAY);
    }

    /**
     * Must be called after `Const.user` or `Const.currentLocation` changes, so the labels and the
     * expiry timer match the new values.
     */
    public static void reload() {
        currentLocationLabel.setText("当前选择的节点: " + Const.currentLocation);
        vipOvertimeLabel.setText("Vip到期时间: " + new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date(Const.user.getVip())));
        if (waitThread != null) waitThread.interrupt();
        if (Utils.isVip()) {
            waitThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(Const.user.getVip()-System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        interrupt();
                    }
                    if (Const.connected && !isInterrupted()) {
                        MainPanel.vpnChanged();
                        new VipOvertimeDialog(MainFrame.instance);
                    }
                }
            };
            waitThread.start();
        }
    }

    /**
     * Disconnecting does not depend on VIP status. Connecting needs a VIP user and a location with
     * id above 0.
     */
    public static void vpnChanged() {
        if (Const.connected) {
            connectButton.select = false;
            Call.stop();
            connectButton.setText("一键连接");
            connectButton.setIcon(ImageUtils.resizeImage(ImageUtils.getIcon("/image/连接.png"), 30, 30));
        }
        else if (Utils.isVip()) {
            if (Const.currentLocation.getLocationId() > 0) {
                Const.user = HttpService.login(Const.user.getUsername(), Const.user.getPassword()); //更新用户信息
                // Element 0 of the result is the status code and element 1 the connection data.
                Object[] errnoAndVpnInfo = HttpService.getVpnInfoNew(Const.currentLocation.getLocationId());
                switch ((int) errnoAndVpnInfo[0]) {
                    case 0 -> {
                        try {
                            switch (Const.currentLocation.getLocationType()) {
                                // Type 0 and unknown types start nothing, so the button stays as it is.
                                case 0 -> {
                                    return;
                                }
                                // Types 1 to 3 start `Call` with the server's data; the second
                                // argument is true when PAC mode is off.
                                case 1, 2, 3 -> Call.start((String) errnoAndVpnInfo[1], !Const.pac);
                                default -> {
                                    JOptionPane.showMessageDialog(null, "未知节点", "无法连接", JOptionPane.ERROR_MESSAGE);
                                    return;
                                }
                            }
                            // The button shows the connected state only after `Call.start` has
                            // returned without throwing.
                            connectButton.select = true;
                            connectButton.setText("断开连接");
                            connectButton.setIcon(ImageUtils.resizeImage(ImageUtils.getIcon("/image/对.png"), 30, 30));
                        } catch (ClassCastException e) {
                            Const.currentLocation = new Location(0, 0, "未选择");
                            DataUtil.save();
                            reload();
                        }
                    }
                    case 1 -> JOptionPane.showMessageDialog(null, "未登录", "无法连接", JOptionPane.ERROR_MESSAGE);
                    case 2 -> new VipOvertimeDialog(MainFrame.instance);
                    case 3 ->
                            JOptionPane.showMessageDialog(null, "暂时无法连接该节点，试试其他节点", "无法连接", JOptionPane.ERROR_MESSAGE);
                    case 4 -> new VipOvertimeDialog(MainFrame.instance, "Vip线路", "这是Vip专享线路，是否购买Vip？");
                    default -> JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
                }
            } else JOptionPane.showMessageDialog(null, "请选择一个节点", "选择节点", JOptionPane.ERROR_MESSAGE);
        } else new VipOvertimeDialog(MainFrame.instance);
    }

    @Override
    public void mouseDragged(MouseEvent e) {

    }

    @Override
    public void mouseMoved(MouseEvent e) {

    }
}
