/*
 * Registration form: getCode validates all fields and asks the server for an email code, and the
 * register button validates again and sends the full form. On success it copies username and
 * password into the owning LoginFrame's fields and closes. Replies arrive as a User whose userId
 * holds the server code when username is empty, and showReply maps those codes to messages.
 */
package com.mj.leapvpn.ui.dialog;

import com.mj.components.MJPasswordField;
import com.mj.components.MJTextField;
import com.mj.leapvpn.model.User;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.frame.LoginFrame;
import com.mj.leapvpn.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册：先检查格式并向邮箱发送验证码，再带验证码注册；成功后填入登录窗口。
 */
public class RegisterDialog extends BaseDialog {
    public final MJTextField usernameField;
    public final MJPasswordField passwordField;
    public final MJPasswordField passwordAgainField;
    public final MJTextField emailField;
    public final MJTextField codeField;

    /**
     * Takes a LoginFrame rather than any Window because it writes into that frame's username and
     * password fields.
     */
    public RegisterDialog(LoginFrame owner) {
        super(owner, "注册", 320, 420);
        usernameField = textField("请输入用户名");
        passwordField = passwordField("请输入密码");
        passwordAgainField = passwordField("再次输入密码");
        emailField = textField("请输入邮箱");
        button("获取验证码", this::getCode);
        codeField = textField("请输入验证码");
        button("注册", () -> {
            if (checkInput()) {
                Map<String, String> map = new HashMap<>();
                map.put("username", usernameField.getText());
                map.put("password", passwordField.getText());
                map.put("email", emailField.getText());
                map.put("code", codeField.getText());
                User user = HttpService.register(map);
                // An empty username means the server rejected the request and userId holds its
                // code.
                if (user != null && !Utils.string(user.getUsername()).isEmpty()) {
                    owner.usernameField.setText(usernameField.getText());
                    owner.passwordField.setText(passwordField.getText());
                    dispose();
                } else {
                    showReply(user);
                }
            }
        });
        add(errorMessage);
        setVisible(true);
    }

    /**
     * Checks the username and password format, then matching passwords, then the email, and shows
     * only the first failure; true means every check passed.
     */
    private boolean checkInput() {
        if (!Utils.check(usernameField.getText(), passwordField.getText())) {
            showErrorMessage("用户名或密码格式错误");
        } else if (!passwordField.getText().equals(passwordAgainField.getText())) {
            showErrorMessage("密码不一致");
        } else if (!Utils.isEmail(emailField.getText())) {
            showErrorMessage("邮箱格式错误，现只支持通用邮箱");
        } else {
            return true;
        }
        return false;
    }

    private void getCode() {
        // The whole form is checked before a code is requested, although only the email is sent.
        if (checkInput()) {
            Map<String, String> map = new HashMap<>();
            map.put("email", emailField.getText());
            map.put("getCode", "1");
            showReply(HttpService.register(map));
        }
    }

    /**
     * null means no connection; codes not listed show the parse-error message.
     */
    private void showReply(User user) {
        if (user == null) {
            showErrorMessage("无法连接至服务器");
            return;
        }
        switch (user.getUserId()) {
            case 1 -> showErrorMessage("数据格式有误");
            case 2 -> showErrorMessage("此用户名已注册");
            case 3 -> showErrorMessage("此邮箱已注册");
            case 4 -> showMessage("已发送验证码到邮箱!");
            case 5 -> showErrorMessage("验证码错误");
            default -> showErrorMessage("无法解析返回数据");
        }
    }
}
