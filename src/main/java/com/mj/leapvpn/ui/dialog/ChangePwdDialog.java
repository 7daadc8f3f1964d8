/*
 * Resets a password in two steps within one dialog: the first button asks the server to mail a
 * code to the address, and the second sends email, code and new password. Both reply codes go
 * through showReply, and both actions run on background threads started by BaseDialog.button.
 */
package com.mj.leapvpn.ui.dialog;

import com.mj.components.MJPasswordField;
import com.mj.components.MJTextField;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.util.Utils;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

/**
 * 修改（找回）密码：向邮箱发送验证码，再输入两次新密码。
 */
public class ChangePwdDialog extends BaseDialog {
    public final MJTextField emailField;
    public final MJTextField codeField;
    public final MJPasswordField passwordField;
    public final MJPasswordField passwordAgainField;

    public ChangePwdDialog(Window owner, String email) {
        super(owner, "修改密码", 320, 380);
        emailField = textField("请输入邮箱");
        emailField.setText(email);
        button("获取验证码", () -> {
            // Checked locally first so no request is sent for a malformed address.
            if (!Utils.isEmail(emailField.getText())) {
                showErrorMessage("邮箱格式错误，现只支持通用邮箱");
                return;
            }
            Map<String, String> map = new HashMap<>();
            map.put("email", emailField.getText());
            map.put("getCode", "1");
            showReply(HttpService.changePassword(map));
        });
        codeField = textField("请输入验证码");
        passwordField = passwordField("请输入新密码");
        passwordAgainField = passwordField("再次输入新密码");
        button("修改密码", () -> {
            // 邮箱也是合法的登录名，所以 check 同时检查邮箱与新密码的格式
            if (!Utils.check(emailField.getText(), passwordField.getText())) {
                showErrorMessage("邮箱或密码格式错误");
            } else if (!passwordField.getText().equals(passwordAgainField.getText())) {
                showErrorMessage("密码不一致");
            } else {
                // The code is sent as typed, even when empty, and the server judges it.
                Map<String, String> map = new HashMap<>();
                map.put("email", emailField.getText());
                map.put("code", codeField.getText());
                map.put("password", passwordField.getText());
                showReply(HttpService.changePassword(map));
            }
        });
        add(errorMessage);
        setVisible(true);
    }

    private void showReply(int code) {
        // -1 from no connection and any code not listed fall to the default message.
        switch (code) {
            case 0 -> showMessage("密码已修改，请重新登录");
            case 1 -> showErrorMessage("数据格式有误");
            case 3 -> showErrorMessage("此邮箱未注册");
            case 4 -> showMessage("已发送验证码到邮箱!");
            case 5 -> showErrorMessage("验证码错误");
            default -> showErrorMessage("无法连接至服务器");
        }
    }
}
