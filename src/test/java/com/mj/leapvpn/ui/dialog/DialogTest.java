/*
 * Builds each dialog directly, fills in its fields and clicks its buttons through Gui, reading the
 * dialog's errorMessage label for the result. Windows are closed after every test. The register
 * and change-password tests read the verification code from the server's mailedCodes map, so no
 * mailbox is involved.
 */
package com.mj.leapvpn.ui.dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.Const;
import com.mj.leapvpn.Gui;
import com.mj.leapvpn.StandIn;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.frame.LoginFrame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** The dialogs under Xvfb against the stand-in: each button clicked as a user clicks it. */
class DialogTest {
    @BeforeAll
    static void server() throws Exception {
        Gui.start();
    }

    @AfterEach
    void closeWindows() throws Exception {
        Gui.closeWindows();
    }

    static void clickAndExpect(BaseDialog dialog, String button, String message) throws InterruptedException {
        // The label is cleared first so that a message left by an earlier click cannot satisfy the
        // wait. Waiting also for Gui.idle keeps the next step from starting while the click's work
        // still runs.
        dialog.errorMessage.setText("");
        Gui.click(dialog, button);
        Gui.waitUntil(() -> message.equals(dialog.errorMessage.getText()) && Gui.idle());
    }

    @Test
    void registerChecksTheFormUsesTheMailedCodeAndFillsTheLoginWindow() throws Exception {
        // The login frame is passed as the owner so that a successful registration can fill in its
        // fields.
        LoginFrame login = new LoginFrame(false);
        Gui.waitUntil(Gui::idle);
        RegisterDialog dialog = new RegisterDialog(login);
        // With empty fields, the get-code button must stop at the format check. Mismatched
        // passwords are caught on register before any code is checked.
        clickAndExpect(dialog, "获取验证码", "用户名或密码格式错误");
        dialog.usernameField.setText("vera");
        dialog.passwordField.setText("secret1");
        dialog.passwordAgainField.setText("secret2");
        clickAndExpect(dialog, "注册", "密码不一致");
        dialog.passwordAgainField.setText("secret1");
        dialog.emailField.setText("vera@qq.com");
        clickAndExpect(dialog, "获取验证码", "已发送验证码到邮箱!");
        dialog.codeField.setText("x");
        clickAndExpect(dialog, "注册", "验证码错误");
        // The right code registers the account and closes the dialog, leaving the new name and
        // password in the login frame.
        dialog.codeField.setText(StandIn.server.mailedCodes.get("vera@qq.com"));
        Gui.click(dialog, "注册");
        Gui.waitUntil(() -> !dialog.isDisplayable());
        assertEquals("vera", login.usernameField.getText());
        assertEquals("secret1", login.passwordField.getText());
    }

    @Test
    void changePasswordMailsACodeThenSetsTheNewPassword() throws Exception {
        StandIn.account("will", 0);
        // The dialog is built with no owner and an empty second argument; an empty email field
        // gives the email-format message.
        ChangePwdDialog dialog = new ChangePwdDialog(null, "");
        clickAndExpect(dialog, "获取验证码", "邮箱格式错误，现只支持通用邮箱");
        dialog.emailField.setText("will@qq.com");
        clickAndExpect(dialog, "获取验证码", "已发送验证码到邮箱!");
        dialog.passwordField.setText("newpass1");
        dialog.passwordAgainField.setText("newpass1");
        dialog.codeField.setText("x");
        clickAndExpect(dialog, "修改密码", "验证码错误");
        dialog.codeField.setText(StandIn.server.mailedCodes.get("will@qq.com"));
        clickAndExpect(dialog, "修改密码", "密码已修改，请重新登录");
        assertEquals("will", HttpService.login("will", "newpass1").getUsername());
    }

    @Test
    void chooseVipShowsTheCodeAndChecksTheOrder() throws Exception {
        StandIn.account("xena", 0);
        Const.user = HttpService.login("xena", "secret1");
        ChooseVipDialog dialog = new ChooseVipDialog(null);
        // Checking before a plan is chosen is refused. Clicking a plan creates an order, shows a
        // QR icon and a link made of the server's ipv4 address, "order/" and the order id.
        clickAndExpect(dialog, "检查订单", "请先选择套餐");
        clickAndExpect(dialog, "15.0元  1个月", "支付后点击检查订单");
        assertNotNull(dialog.qrCode.getIcon());
        assertEquals(StandIn.server.data.getJSONObject("address").getString("ipv4") + "order/" + dialog.orderId, dialog.link.getText());
        // The order reads as unpaid until markPaid, and as paid after it.
        clickAndExpect(dialog, "检查订单", "未支付！如后来支付会在下次登录时检查订单");
        StandIn.server.markPaid(dialog.orderId);
        clickAndExpect(dialog, "检查订单", "支付成功");
    }

    @Test
    void updateDownloadsTheNewVersionAndAsksForARestart() throws Exception {
        JSONObject update = StandIn.server.data.getJSONObject("update");
        // The offered file is written under target/work so the download has known bytes, and the
        // offered version differs from the client's. The dialog is expected to save the download
        // as leapvpn.jar in the working directory; finally deletes that file and restores the
        // update entry.
        File next = new File(StandIn.workDir("dialog-update"), "next.jar");
        Files.writeString(next.toPath(), "next version");
        StandIn.server.data.put("update", JSON.parseObject("{\"version\":\"Java-9\",\"description\":\"修复\",\"force\":false,\"file\":\"../target/work/dialog-update/next.jar\"}"));
        try {
            UpdateDialog dialog = new UpdateDialog(HttpService.needUpdate());
            Gui.waitUntil(() -> "更新完成，请重新启动程序".equals(dialog.errorMessage.getText()));
            assertEquals(100, dialog.progressBar.getValue());
            assertArrayEquals(Files.readAllBytes(next.toPath()), Files.readAllBytes(new File("leapvpn.jar").toPath()));
        } finally {
            StandIn.server.data.put("update", update);
            new File("leapvpn.jar").delete();
        }
    }
}
