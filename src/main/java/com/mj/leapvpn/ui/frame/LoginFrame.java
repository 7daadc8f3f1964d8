/*
 * Builds the login window and runs a three-stage login: a server update check, a one-time
 * announcement, then credential submission. The readUpdate and readMessage flags record which
 * stages are done, so login() calls itself again after a stage and skips what is already finished.
 * The login button's enabled state guards entry: login() disables it at the start and re-enables
 * it before each retry or return. Both the click handler and the auto-login thread check that
 * state before calling login(). On success the user goes into Const.user, settings are saved on a
 * new thread, and UIManager opens the main frame.
 */
package com.mj.leapvpn.ui.frame;

import com.alibaba.fastjson.JSONObject;
import com.mj.components.Colors;
import com.mj.components.MJButton;
import com.mj.components.MJPasswordField;
import com.mj.components.MJTextField;
import com.mj.leapvpn.Const;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.UIManager;
import com.mj.leapvpn.ui.dialog.ChangePwdDialog;
import com.mj.leapvpn.ui.dialog.RegisterDialog;
import com.mj.leapvpn.ui.dialog.UpdateDialog;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.FontUtil;
import com.mj.leapvpn.util.Utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class LoginFrame extends JFrame {
    public JLabel errorMessage;
    public JLabel privacy;
    public MJTextField usernameField;
    public MJPasswordField passwordField;
    public MJButton loginButton;
    public MJButton registerButton;

    /**
     * Set once the update check gets a reply, and kept when the user declines an optional update.
     * It is reset when the server is unreachable, so the next login() asks again.
     */
    public boolean readUpdate;
    /**
     * Set once an announcement reply arrives, whether or not it was shown. It stays false after a
     * connection failure, so a later login() fetches it again.
     */
    public boolean readMessage;

    /**
     * The stored username is filled in either way; checkAutoLogin only controls filling the stored
     * password and trying auto-login.
     */
    public LoginFrame(boolean checkAutoLogin) {
        setTitle(Const.appName);
        setSize(350, 400);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setResizable(false);
        setIconImage(Const.icon.getImage());
        setLayout(new FlowLayout(FlowLayout.CENTER, 10, 8));
        // Centers the window, e.g. on a 1920-pixel-wide screen x = (1920 - 350) / 2 = 785.
        setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - getWidth()) / 2, (Toolkit.getDefaultToolkit().getScreenSize().height - getHeight()) / 2);
        JLabel title = new JLabel("登录", JLabel.CENTER);
        title.setFont(FontUtil.getDefaultFont());
        title.setPreferredSize(new Dimension(300, 40));
        add(title);

        usernameField = new MJTextField();
        usernameField.setPlaceholder("请输入用户名");
        usernameField.setPreferredSize(new Dimension(250, 40));
        add(usernameField);

        passwordField = new MJPasswordField();
        passwordField.setPlaceholder("请输入密码");
        passwordField.setPreferredSize(new Dimension(250, 40));
        add(passwordField);

        loginButton = new MJButton("登录", Colors.MAIN_COLOR, Colors.MAIN_COLOR_DARKER, Colors.MAIN_COLOR_DARKER);
        loginButton.setPreferredSize(new Dimension(250, 40));
        add(loginButton);

        registerButton = new MJButton("注册", Colors.MAIN_COLOR, Colors.MAIN_COLOR_DARKER, Colors.MAIN_COLOR_DARKER);
        registerButton.setPreferredSize(new Dimension(250, 40));
        add(registerButton);

        errorMessage = new JLabel();
        errorMessage.setPreferredSize(new Dimension(250, 40));
        errorMessage.setForeground(Colors.RED);
        errorMessage.setVisible(false);
        add(errorMessage);

        // A zero-height, 300-pixel-wide label that makes FlowLayout start a new row, because it
        // cannot share a row with its neighbours inside the 350-pixel frame.
        JLabel br = new JLabel();
        br.setPreferredSize(new Dimension(300, 0));
        add(br);

        JLabel forgetPwd = new JLabel("忘记密码");
        forgetPwd.setCursor(new Cursor(Cursor.HAND_CURSOR));
        forgetPwd.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                new ChangePwdDialog(LoginFrame.this, "");
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                forgetPwd.setForeground(Color.BLUE);
                super.mouseEntered(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                forgetPwd.setForeground(Color.BLACK);
                super.mouseExited(e);
            }
        });
        add(forgetPwd);

        br = new JLabel();
        br.setPreferredSize(new Dimension(300, 0));
        add(br);

        privacy = new JLabel("登录即代表同意");
        add(privacy);

        // The field is reassigned, so the first label stays in the frame but the field ends up
        // pointing at this clickable one.
        privacy = new JLabel("用户协议");
        privacy.setCursor(new Cursor(Cursor.HAND_CURSOR));
        privacy.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                JOptionPane.showMessageDialog(null, Const.privacy, "用户协议", JOptionPane.INFORMATION_MESSAGE);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                privacy.setForeground(Color.BLUE);
                super.mouseEntered(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                privacy.setForeground(Color.BLACK);
                super.mouseExited(e);
            }
        });
        add(privacy);

        // The frame is shown before the button listeners are attached and before the background
        // thread fills in stored credentials.
        setVisible(true);

        loginButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Ignores clicks while a login is running, because login() keeps the button
                // disabled until it finishes or retries.
                if (loginButton.isEnabled()) {
                    login();
                }
            }
        });

        registerButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                new RegisterDialog(LoginFrame.this);
            }
        });

        // Fills the fields off the constructing thread. Auto-login needs checkAutoLogin,
        // Const.autoLogin and both stored credentials, and it then waits on a second thread for
        // Const.ipGot.
        new Thread(() -> {
            if (Const.username != null) {
                usernameField.setText(Const.username);
            }
            if (checkAutoLogin) {
                if (Const.password != null) {
                    passwordField.setText(Const.password);
                }
                if (Const.autoLogin && Const.username != null && Const.password != null && loginButton.isEnabled()) {
                    new Thread(() -> {
                        // Spins until the IP is obtained. sleep(0) only yields, and login then
                        // runs on this background thread, unless the user started one meanwhile.
                        while (!Const.ipGot) {
                            try {
                                Thread.sleep(0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (loginButton.isEnabled()) login();
                    }).start();

                }
            }
        }).start();
    }

    /**
     * Reveals the label hidden at construction; it stays visible until a later login() passes the
     * local format check.
     */
    public void showErrorMessage(String message) {
        errorMessage.setText(message);
        errorMessage.setVisible(true);
    }

    /**
     * Blocks on network calls and modal dialogs on whichever thread invokes it, either the caller
     * of the click handler or the auto-login thread.
     */
    public void login() {
        loginButton.setEnabled(false);
        if (!readUpdate) {
            // Without an IP it shows a wait notice and returns with readUpdate untouched, so the
            // next attempt checks for updates again.
            if (!Const.ipGot) {
                JOptionPane.showMessageDialog(null, "初始化可能较久，请耐心等待", "初始化中", JOptionPane.INFORMATION_MESSAGE);
                loginButton.setEnabled(true);
                return;
            }
            // needUpdate() returns null when the server cannot be reached, and a reply without a
            // "force" key means no update is needed.
            JSONObject json = HttpService.needUpdate();
            readUpdate = true;
            if (json == null) {
                readUpdate = false;
                JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
            } else if (json.containsKey("force")) {
                // Optional update: accepting closes this frame and opens UpdateDialog. Declining
                // calls login() again, which now skips this stage because readUpdate is true.
                if (!json.getBooleanValue("force")) {
                    if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(null, "发现新版本:\n版本:" + json.getString("version") + "\n更新内容:" + json.getString("description") + "\n是否更新？", "有新版本", JOptionPane.YES_NO_OPTION)) {
                        dispose();
                        new UpdateDialog(json);
                    } else {
                        loginButton.setEnabled(true);
                        login();
                    }
                    return;
                } else {
                    // Forced update: declining ends the process with status 0.
                    if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(null, "发现新版本:\n版本:" + json.getString("version") + "\n更新内容:" + json.getString("description") + "\n必须更新后使用，取消将退出程序，是否更新？", "有新版本", JOptionPane.YES_NO_OPTION)) {
                        dispose();
                        new UpdateDialog(json);
                    } else {
                        System.exit(0);
                    }
                    return;
                }
            }
            // Reached both when no update is needed and when the server was unreachable, so in
            // both cases this pass goes on to the announcement stage.
            loginButton.setEnabled(true);
        }
        if (!readMessage) {
            // Null means a connection failure. "No message" and the text the user earlier
            // dismissed with the first option are skipped without a dialog.
            String messageContent = HttpService.getMessageContent();
            if (messageContent != null) {
                readMessage = true;
                if (!messageContent.equals(Const.neverShowMessageDialog) && !messageContent.equals("No message")) {
                    StringBuilder sb = new StringBuilder();
                    // Breaks the text into 20-character lines. For 45 characters the loop appends
                    // [0,20) and [20,40), each with a newline, then the tail [40,45). For exactly
                    // 40 characters the tail is empty.
                    int set = 20;
                    for (int i = 0; i < messageContent.length() / set; i++) {
                        sb.append(messageContent, i * set, (i + 1) * set);
                        sb.append("\n");
                    }
                    sb.append(messageContent, messageContent.length() - messageContent.length() % set, messageContent.length());
                    Object[] options = {"不再显示", "确定"};
                    // 显示消息对话框
                    int result = JOptionPane.showOptionDialog(null, sb, "公告", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                    if (result == JOptionPane.YES_OPTION) {
                        // The full text is remembered, so any changed announcement is shown again.
                        Const.neverShowMessageDialog = messageContent;
                        new Thread(DataUtil::save).start();
                    }
                }
                // Re-enters with readMessage set, so the next pass goes straight to credential
                // submission.
                loginButton.setEnabled(true);
                login();
                return;
            } else {
                // On failure the announcement is skipped for this pass only and credential
                // submission still follows.
                JOptionPane.showMessageDialog(null, "无法连接至服务器", "无法连接至服务器", JOptionPane.ERROR_MESSAGE);
                loginButton.setEnabled(true);
            }
        }
        String username = usernameField.getText();
        String password = passwordField.getText();
        // Checks the format locally before contacting the server.
        if (Utils.check(username, password)) {
            errorMessage.setVisible(false);
            // Null means the server was unreachable. A user with an empty username means
            // rejection, where userId 1 picks the format message and any other id the
            // wrong-credentials message.
            Const.user = HttpService.login(username, password);
            if (Const.user == null) {
                showErrorMessage("无法连接至服务器");
            } else if (Utils.string(Const.user.getUsername()).isEmpty()) {
                if (Const.user.getUserId() == 1) {
                    showErrorMessage("用户名或密码格式错误");
                } else {
                    showErrorMessage("用户名或密码错误");
                }
            } else {
                new Thread(DataUtil::save).start();
                UIManager.mainFrame();
            }
        } else {
            showErrorMessage("用户名或密码格式错误");
        }
        // Runs on every path that reaches here, including after the main frame was opened.
        loginButton.setEnabled(true);
    }

}
