/*
 * Opens the desktop windows through UIManager as the program does and drives them with field
 * edits, clicks and direct listener calls. Results are checked on the static state in Const and on
 * the static panel widgets. Because that state is shared, closeWindows resets the connect, login
 * and location settings after every test. openMainWindow sets Const.user before opening MainFrame.
 * Slow work is awaited with Gui.waitUntil, and message dialogs are closed with Gui.dismiss, which
 * returns their text.
 */
package com.mj.leapvpn.ui;

import com.mj.leapvpn.Const;
import com.mj.leapvpn.Gui;
import com.mj.leapvpn.StandIn;
import com.mj.leapvpn.call.Call;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.dialog.DownloadRuntimeDialog;
import com.mj.leapvpn.ui.frame.LoginFrame;
import com.mj.leapvpn.ui.frame.MainFrame;
import com.mj.leapvpn.ui.panel.LocationPanel;
import com.mj.leapvpn.ui.panel.MainPanel;
import com.mj.leapvpn.ui.panel.MinePanel;
import com.mj.leapvpn.ui.panel.NodePanel;
import com.mj.leapvpn.ui.panel.SettingsPanel;
import com.mj.leapvpn.util.DataUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The desktop program under Xvfb against the stand-in, opened as the program opens it. */
class DesktopTest {
    @BeforeAll
    static void server() throws Exception {
        Gui.start();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // The location is reset to id 0, the "not selected" entry, so a location chosen in one
        // test does not carry into the next.
        Gui.closeWindows();
        Const.autoConnect = true;
        Const.autoLogin = false;
        Const.currentLocation = new Location(0, 0, "未选择");
    }

    /**
     * Creates the account with the given VIP end time in epoch milliseconds and logs it in with
     * the shared test password before the main frame opens.
     */
    static void openMainWindow(String name, long vip) throws Exception {
        StandIn.account(name, vip);
        Const.user = HttpService.login(name, "secret1");
        UIManager.mainFrame();
    }

    @Test
    void loginWindowReportsErrorsThenOpensTheMainWindow() throws Exception {
        StandIn.account("olga", 0);
        UIManager.loginFrameWithoutAutoLogin();
        LoginFrame frame = (LoginFrame) UIManager.currentFrame;
        Gui.waitUntil(Gui::idle);
        frame.usernameField.setText("ab");
        frame.passwordField.setText("secret1");
        // The first login runs on its own thread because it shows a dialog that blocks until
        // Gui.dismiss closes it; the name "ab" is expected to fail the client's format check.
        new Thread(frame::login).start();
        assertTrue(Gui.dismiss().startsWith("欢迎使用飞跃VPN"));
        Gui.waitUntil(() -> frame.errorMessage.isVisible());
        assertEquals("用户名或密码格式错误", frame.errorMessage.getText());
        frame.usernameField.setText("olga");
        frame.passwordField.setText("wrongpw1");
        // Later logins run on the test thread. A wrong password must show the wrong-password text;
        // the right one replaces the login frame with MainFrame and disposes of the old frame.
        frame.login();
        assertEquals("用户名或密码错误", frame.errorMessage.getText());
        frame.passwordField.setText("secret1");
        frame.login();
        assertInstanceOf(MainFrame.class, UIManager.currentFrame);
        assertFalse(frame.isDisplayable());
        assertEquals("用户名: olga", MinePanel.usernameLabel.getText());
    }

    @Test
    void startFillsTheSavedNameAndLogsInByItself() throws Exception {
        StandIn.account("pete", 0);
        // With a saved name and password and autoLogin on, loginFrame is expected to fill in the
        // name and log in by itself once the startup dialog is dismissed.
        Const.username = "pete";
        Const.password = "secret1";
        Const.autoLogin = true;
        UIManager.loginFrame();
        Gui.waitUntil(() -> "pete".equals(((LoginFrame) UIManager.currentFrame).usernameField.getText()));
        Gui.dismiss();
        Gui.waitUntil(() -> UIManager.currentFrame instanceof MainFrame);
        assertEquals("pete", Const.user.getUsername());
    }

    @Test
    void mainTabCopiesTheAndroidLinkAndSignInRefreshesVipOnBothTabsAndASecondOffersVip() throws Exception {
        openMainWindow("quin", 0);
        String android = StandIn.server.data.getString("android");
        Gui.waitUntil(Gui::idle);
        // The button whose text is the Android link is found, and its mouse listeners are called
        // directly so the copy handler runs without a real pointer click.
        JButton link = Gui.find(MainFrame.instance, JButton.class, android);
        for (MouseListener listener : link.getMouseListeners()) {
            listener.mouseClicked(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        }
        assertEquals(android, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        // Before sign-in the button offers the one-day bonus. After a successful sign-in, both
        // tabs must show the same VIP end, and it must no longer be the 1970 date that a vip of 0
        // formats to.
        assertTrue(MainPanel.signInButton.getText().contains("增加时长1天"));
        MainPanel.signInButton.doClick();
        assertEquals("签到成功", Gui.dismiss());
        assertFalse(MainPanel.vipOvertimeLabel.getText().contains("1970"));
        assertEquals(MainPanel.vipOvertimeLabel.getText(), MinePanel.vipLabel.getText());
        // A second sign-in on the same day opens the dialog offering VIP, and its buy button must
        // open the upgrade window.
        MainPanel.signInButton.doClick();
        Gui.click(Gui.window("已签到，是否购买Vip"), "购买Vip");
        Gui.window("升级Vip");
    }

    @Test
    void locationTabPingsSelectsAndSavesTheLocationThatMainTabShows() throws Exception {
        openMainWindow("rick", 0);
        LocationPanel panel = Gui.find(MainFrame.instance, LocationPanel.class, null);
        Gui.waitUntil(Gui::idle);
        // The list is pinged on load, and the fifth entry is expected to report -1.
        assertEquals(-1, panel.locationList.getModel().getElementAt(4).getTcPing());
        panel.locationList.setSelectedIndex(2);
        // Setting the selected index does not choose a location by itself; calling the list's
        // mouse listeners does, and it sets Const.currentLocation and saves it.
        Runnable click = () -> Arrays.stream(panel.locationList.getMouseListeners()).forEach(l -> l.mouseClicked(new MouseEvent(panel.locationList, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        click.run();
        assertEquals("美国", Const.currentLocation.getLocationName());
        // Clearing the location and reloading shows that DataUtil saved it: the entry at index 2
        // is expected to be location id 3.
        Const.currentLocation = null;
        DataUtil.load();
        assertEquals(3, Const.currentLocation.getLocationId());
        JTabbedPane tabs = Gui.find(MainFrame.instance, JTabbedPane.class, null);
        // After the tab switch the list model is replaced; clicks repeat until the new model
        // appears, and the main tab's label must then name the chosen location.
        Object shown = panel.locationList.getModel();
        tabs.setSelectedIndex(1);
        while (panel.locationList.getModel() == shown) click.run();
        tabs.setSelectedIndex(0);
        assertEquals("当前选择的节点: 美国", MainPanel.currentLocationLabel.getText());
    }

    @Test
    void nodePanelListsOnlyItsType() throws Exception {
        // NodePanel needs only the server, so it is built with no window open; type 3 is expected
        // to list exactly one location.
        StandIn.server();
        NodePanel panel = new NodePanel("3");
        assertEquals(1, panel.locationList.getModel().getSize());
        assertEquals("新加坡 VIP", panel.locationList.getModel().getElementAt(0).toString());
    }

    @Test
    void settingsAreSavedAndRestoredAtTheNextStart() throws Exception {
        openMainWindow("sam", 0);
        // The two boxes save settings as they toggle. The static values are reset by hand, so only
        // DataUtil.load can bring the saved ones back. The last click flips pac back so the saved
        // setting returns to its value before the test.
        boolean pac = Const.pac;
        SettingsPanel.pacBox.doClick();
        SettingsPanel.autoLoginBox.doClick();
        Const.pac = pac;
        Const.autoLogin = false;
        DataUtil.load();
        assertEquals(!pac, Const.pac);
        assertTrue(Const.autoLogin);
        SettingsPanel.pacBox.doClick();
    }

    @Test
    void autoConnectDownloadsTheRuntimeAndTheToggleDisconnects() throws Exception {
        // Deleting the runtime directory forces a download before the core can start. Because
        // closeWindows leaves autoConnect true, a VIP account with a location set makes the main
        // window connect on its own.
        Call.deleteDirectory(Call.executor.runtime);
        Const.currentLocation = HttpService.getLocations().get(0);
        openMainWindow("tina", System.currentTimeMillis() + 60_000);
        Gui.waitUntil(() -> Const.connected && Call.executor.process != null);
        // The newest DownloadRuntimeDialog is taken because earlier tests may leave older ones in
        // the window list; it must be owned by MainFrame, have reached 100 and be closed.
        DownloadRuntimeDialog download = (DownloadRuntimeDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof DownloadRuntimeDialog).reduce((older, newest) -> newest).orElseThrow();
        assertEquals(MainFrame.instance, download.getOwner());
        assertEquals(100, download.progressBar.getValue());
        assertFalse(download.isDisplayable());
        assertEquals("断开连接", MainPanel.connectButton.getText());
        // vpnChanged toggles the connection off; waitFor makes sure the core process has exited
        // before the button text is checked.
        Process core = Call.executor.process;
        MainPanel.vpnChanged();
        assertFalse(Const.connected);
        core.waitFor();
        assertEquals("一键连接", MainPanel.connectButton.getText());
    }

    @Test
    void failedDownloadStartsNothing() throws Exception {
        Call.deleteDirectory(Call.executor.runtime);
        // Pointing the core entry at a missing file makes the download fail with a failure dialog.
        // The entry is restored after that dialog closes, and waitThread is interrupted so that no
        // connection follows.
        Object coreName = StandIn.server.data.put("core", "missing");
        Const.currentLocation = HttpService.getLocations().get(0);
        openMainWindow("vick", System.currentTimeMillis() + 60_000);
        assertEquals("下载失败", Gui.dismiss());
        StandIn.server.data.put("core", coreName);
        MainPanel.waitThread.interrupt();
        Gui.waitUntil(Gui::idle);
        assertFalse(Const.connected);
    }

    @Test
    void logoutReturnsToTheLoginWindowWithoutAutoLogin() throws Exception {
        openMainWindow("ursa", 0);
        // A password is set first so the test can show that logout clears it: the new login
        // frame's password field must be empty and Const.user must be null.
        Const.password = "secret1";
        Gui.click(Gui.find(MainFrame.instance, MinePanel.class, null), "退出登录");
        assertInstanceOf(LoginFrame.class, UIManager.currentFrame);
        assertEquals(null, Const.user);
        assertEquals(0, ((LoginFrame) UIManager.currentFrame).passwordField.getPassword().length);
    }
}
