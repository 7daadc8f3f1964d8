/*
 * End-to-end tests of the console commands: each runs Main in a child JVM with its own working
 * directory through StandIn, against the shared AccountServer, and checks the printed text, the
 * files written and the processes left running. Tests that change the server's data put it back:
 * the update offer is copied when each test instance is built and restored after every test, and
 * the core name is restored inside its test. Accounts are added with StandIn.account, and loggedIn
 * writes a data.json so that commands start already logged in.
 */
package com.mj.leapvpn.console;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.StandIn;
import com.mj.leapvpn.StandIn.Console;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stubs.AccountServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import static com.mj.leapvpn.StandIn.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The console commands, each run as a user runs it: a process of its own with no display. */
class ConsoleTest {
    /**
     * Parsing the offer's text gives a separate object, so a test that edits the live offer does
     * not change this copy.
     */
    private final JSONObject update = JSON.parseObject(StandIn.server().data.getString("update"));

    /**
     * Declared because the field initializer calls StandIn.server(), which throws a checked
     * exception that every constructor must then declare.
     */
    ConsoleTest() throws Exception {
    }

    @AfterEach
    void restoreUpdateOffer() {
        // Runs after each test, so a test that replaced or changed the offer does not affect the
        // next one.
        StandIn.server.data.put("update", update);
    }

    /** A working directory whose data.json holds a saved login. */
    static File loggedIn(String name, long vip, boolean pac) throws Exception {
        StandIn.account(name, vip);
        File dir = StandIn.workDir(name);
        // Every value is written as a string; the password matches the one StandIn.account sets,
        // and autoLogin lets a command log in without asking.
        Files.writeString(new File(dir, "data.json").toPath(), "{\"username\":\"" + name + "\",\"password\":\"secret1\",\"autoLogin\":\"true\",\"pac\":\"" + pac + "\"}");
        return dir;
    }

    @Test
    void helpAgreementAndUnknownArgument() throws Exception {
        File dir = StandIn.workDir("help");
        // An empty data.json file, holding no saved login.
        Files.writeString(new File(dir, "data.json").toPath(), "");
        // With no argument the program prints the agreement text and the list of commands.
        String none = run(dir, "");
        assertTrue(none.contains("使用本软件将被视为对本声明全部内容的认可"), none);
        assertTrue(none.contains("-update : 检查更新"), none);
        // The help text from -h includes the -con usage line, and an unknown flag is named back in
        // the error.
        assertTrue(run(dir, "", "-h").contains("-con/-connect [location_id]"));
        assertTrue(run(dir, "", "-x").contains("未知参数：-x"));
    }

    /** With no server, a command says so and the program ends although the address lookup goes on retrying. */
    @Test
    void endsWhenTheServerCantBeReached() throws Exception {
        // The property is passed on to the child JVM by Console; a hosts file that does not exist
        // leaves the child unable to resolve the server's names.
        String hosts = System.getProperty("jdk.net.hosts.file");
        System.setProperty("jdk.net.hosts.file", "no-such-hosts-file");
        try {
            assertTrue(run(StandIn.workDir("offline"), "", "-list").contains("无法连接至服务器"));
            // -discon still reports the disconnection with no server.
            assertTrue(run(StandIn.workDir("offline"), "", "-discon").contains("已断开连接"));
        } finally {
            // Restores the property for later tests in the same JVM.
            System.setProperty("jdk.net.hosts.file", hosts);
        }
    }

    @Test
    void updateCheckRunsBeforeEveryCommand() throws Exception {
        File dir = StandIn.workDir("update");
        // With the offer's version matching, -update reports the version is current and is not
        // taken as an unknown flag.
        String current = run(dir, "", "-update");
        assertTrue(current.contains("已是最新版本") && !current.contains("未知参数"), current);

        byte[] newVersion = "the next version".getBytes();
        // The bytes the offered update will download; the offer's file entry names this file.
        Files.write(new File(dir, "next.jar").toPath(), newVersion);
        // A version different from the program's makes it offer the update before the command;
        // force false means the user is asked.
        StandIn.server.data.put("update", JSON.parseObject("{\"version\":\"Java-9\",\"description\":\"修复\",\"force\":false,\"file\":\"../target/work/update/next.jar\"}"));
        // Answering "n" declines, and the -h command then runs as usual.
        String declined = run(dir, "n", "-h");
        assertTrue(declined.contains("版本:Java-9") && declined.contains("取消更新") && declined.contains("-h/-help"), declined);
        // leapvpn.jar is where update writes when the program does not run from a jar.
        assertFalse(new File(dir, "leapvpn.jar").exists());

        // Answering "Y" downloads the update, and the command itself is not run afterwards.
        String accepted = run(dir, "Y", "-h");
        assertTrue(accepted.contains("正在更新") && accepted.contains("100%") && !accepted.contains("-h/-help"), accepted);
        // The replaced jar holds exactly the offered bytes.
        assertArrayEquals(newVersion, Files.readAllBytes(new File(dir, "leapvpn.jar").toPath()));

        new File(dir, "leapvpn.jar").delete();
        // A forced update is installed without asking and the -list command is skipped, so its
        // header never appears.
        StandIn.server.data.getJSONObject("update").put("force", true);
        String forced = run(dir, "", "-list");
        assertTrue(forced.contains("正在更新") && forced.contains("100%") && !forced.contains("是否更新") && !forced.contains("名称"), forced);
        assertArrayEquals(newVersion, Files.readAllBytes(new File(dir, "leapvpn.jar").toPath()));
    }

    @Test
    void registerAsksAgainThenUsesTheMailedCode() throws Exception {
        File dir = StandIn.workDir("register");
        // Each waitFor confirms the program reacted to one set of answers before the next is sent:
        // a user name too short, then mismatched passwords, then an email domain Utils.isEmail
        // rejects, then valid data.
        Console console = new Console(dir, "-register")
                .send("ab", "secret1").waitFor("用户名或密码格式错误")
                .send("carol", "secret1", "secret2").waitFor("密码不一致")
                .send("carol", "secret1", "secret1", "carol@example.org").waitFor("现只支持通用邮箱")
                .send("carol", "secret1", "secret1", "carol@qq.com").waitFor("请输入验证码");
        // The verification code is taken from the server's record of codes sent, keyed by email
        // address.
        String output = console.send(StandIn.server.mailedCodes.get("carol@qq.com")).output();
        assertTrue(output.contains("已保存用户信息"), output);
        JSONObject saved = JSON.parseObject(Files.readString(new File(dir, "data.json").toPath()));
        assertEquals("carol", saved.getString("username"));
        assertEquals("secret1", saved.getString("password"));

        // A user name already registered is refused; the code line is there in case the prompt is
        // reached.
        assertTrue(run(dir, "carol\nsecret1\nsecret1\nother@qq.com\n000000", "-register").contains("此用户名已注册"));
        // An email address already registered is refused before any code is asked for.
        assertTrue(run(dir, "dave\nsecret1\nsecret1\ncarol@qq.com", "-register").contains("此邮箱已注册"));
        // A wrong code, given only after the prompt appears, is refused.
        String wrongCode = new Console(dir, "-register").send("erin", "secret1", "secret1", "erin@qq.com").waitFor("请输入验证码").send("000000").output();
        assertTrue(wrongCode.contains("验证码错误"), wrongCode);
    }

    @Test
    void loginSavesNameAndPasswordOrReportsWrongPassword() throws Exception {
        StandIn.account("frank", 0);
        File dir = StandIn.workDir("login");
        String wrong = run(dir, "frank\nwrongpw1", "-login");
        assertTrue(wrong.contains("用户名或密码错误"), wrong);
        // A failed login saves nothing.
        assertFalse(new File(dir, "data.json").exists());
        // Logging in with the email works, yet the saved name is the account's user name.
        assertTrue(run(dir, "frank@qq.com\nsecret1", "-login").contains("已保存用户信息"));
        JSONObject saved = JSON.parseObject(Files.readString(new File(dir, "data.json").toPath()));
        assertEquals("frank", saved.getString("username"));
        assertEquals("secret1", saved.getString("password"));
        // data.json is readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dir, "data.json").toPath())));
    }

    @Test
    void listShowsTheServersLocationsTrialInCyan() throws Exception {
        // A saved login with no VIP time.
        String list = run(loggedIn("gina", 0, true), "", "-list");
        assertTrue(list.contains("登录到：gina"), list);
        assertTrue(list.contains("1\t\u001B[0;36m香港 体验\u001B[0m"), list);
        assertTrue(list.contains("4\t新加坡 VIP"), list);
    }

    @Test
    void connectReportsEachRefusal() throws Exception {
        File dir = loggedIn("hank", 0, true);
        // Each refusal is reported in its own words: no id, an id that is not a number, an id with
        // no location, ids 2, 4 and 5 refused for this account without VIP time, and no saved
        // login at all.
        assertTrue(run(dir, "", "-con").contains("-con使用方法"));
        assertTrue(run(dir, "", "-con", "x").contains("参数错误：x"));
        assertTrue(run(dir, "", "-con", "99").contains("未找到id为99的节点"));
        assertTrue(run(dir, "", "-con", "2").contains("VIP已到期"));
        assertTrue(run(dir, "", "-con", "4").contains("这是Vip线路"));
        assertTrue(run(dir, "", "-con", "5").contains("暂时无法连接该节点"));
        // A new empty directory holds no saved login.
        assertTrue(run(StandIn.workDir("nobody"), "", "-con", "1").contains("登录失败，请先使用-login进行登录"));
    }

    @Test
    void connectDownloadsTheRuntimeOnceTurnsTheProxyOnAndDisconnectEndsBoth() throws Exception {
        // VIP time one day ahead (86_400_000 ms is 24 hours).
        File dir = loggedIn("ivan", System.currentTimeMillis() + 86_400_000L, true);
        // Where the program keeps the core once downloaded.
        File core = new File(dir, "runtime/xray");
        try {
            // put returns the previous value, kept to restore it; a core name the server does not
            // have makes the download fail.
            Object coreName = StandIn.server.data.put("core", "missing");
            String failed = run(dir, "", "-con", "3");
            StandIn.server.data.put("core", coreName);
            // The failed download leaves no gsettings.log, so no proxy setting was changed.
            assertTrue(failed.contains("下载失败") && !new File(dir, "gsettings.log").exists(), failed);
            String first = run(dir, "", "-con", "3");
            assertTrue(first.contains("下载运行库中") && first.contains("100%") && first.contains("连接成功!"), first);
            // The downloaded core holds exactly the bytes the server sends.
            assertArrayEquals(StandIn.server.coreBytes(), Files.readAllBytes(core.toPath()));
            // The core is made executable and the routing data files are extracted next to it.
            assertTrue(core.canExecute() && new File(dir, "runtime/geoip.dat").exists() && new File(dir, "runtime/geosite.dat").exists());
            assertTrue(coreRunning(core));
            // Connecting sets the system proxy mode to manual.
            assertTrue(Files.readString(new File(dir, "gsettings.log").toPath()).contains("org.gnome.system.proxy mode manual"));

            // A second connect reuses the core already there instead of downloading it again.
            String second = run(dir, "", "-con", "3");
            assertTrue(second.contains("连接成功!") && !second.contains("下载运行库中"), second);

            // Changing the core's content makes the next connect treat it as invalid and download
            // it again.
            Files.writeString(core.toPath(), "changed");
            String changed = run(dir, "", "-con", "1");
            assertTrue(changed.contains("运行库已失效") && changed.contains("下载运行库中") && changed.contains("连接成功!"), changed);
            assertArrayEquals(StandIn.server.coreBytes(), Files.readAllBytes(core.toPath()));

            assertTrue(run(dir, "", "-discon").contains("已断开连接"));
            // Gives the core time to exit before the check.
            Thread.sleep(300);
            assertFalse(coreRunning(core));
            // The last proxy setting written turns the proxy mode back to none.
            assertTrue(Files.readString(new File(dir, "gsettings.log").toPath()).endsWith("org.gnome.system.proxy mode none\n"));
        } finally {
            // Kills any process whose command line contains the core's path, so a failed assertion
            // leaves no core running.
            ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(core.getPath())).forEach(ProcessHandle::destroyForcibly);
        }
    }

    @Test
    void globalConnectLeavesNoRoutingData() throws Exception {
        File dir = loggedIn("jack", System.currentTimeMillis() + 86_400_000L, false);
        // A data.json with pac false connects in global mode.
        assertTrue(run(dir, "", "-con", "1").contains("连接成功!"));
        // Global mode extracts no routing data files.
        assertFalse(new File(dir, "runtime/geoip.dat").exists());
        assertTrue(run(dir, "", "-discon").contains("已断开连接"));
    }

    static boolean coreRunning(File core) {
        // arguments() leaves out the executable itself, so the match is on the first argument
        // being the core's absolute path.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().arguments().map(a -> a.length > 0 && a[0].equals(core.getAbsolutePath())).orElse(false));
    }

    @Test
    void payShowsTheCodeAndReportsTheOrderUnpaid() throws Exception {
        // "7" is not a listed plan and is asked again, "2" picks the three-month plan, and the
        // empty lines answer the prompts that follow.
        String output = run(loggedIn("kate", 0, true), "7\n2\n\n", "-pay");
        assertTrue(output.contains("2\t40.0元\t3个月"), output);
        assertTrue(output.contains("请重新选择"), output);
        // A black module as ConsoleQRcode prints it shows the payment QR code was drawn.
        assertTrue(output.contains("\u001B[40m  "), output);
        assertTrue(output.contains("订单链接：\nhttp://home.gamma.example:8880/order/"), output);
        assertTrue(output.contains("未支付！"), output);
        // The order the command created on the server for this user remains unpaid.
        AccountServer.Order order = StandIn.server.orders.values().stream().filter(o -> o.username.equals("kate")).findFirst().orElseThrow();
        assertFalse(order.paid);
    }
}
