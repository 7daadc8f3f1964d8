/*
 * Gathers helpers for both the console and the Swing front ends: format checks for user names,
 * passwords and email addresses, VIP status from Const.user, console-encoding and
 * working-directory setup, copying bundled files out, look-and-feel and font setup, and screen
 * centring and clipboard access. Most methods keep no state; isVip and setAndCheckEnv read Const,
 * and initialization changes the global UIManager defaults, so it has to run before any component
 * is created for the fonts to apply.
 */
package com.mj.leapvpn.util;

import com.mj.leapvpn.Const;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class Utils {
    /**
     * 3 to 16 ASCII letters, digits or underscores: "ab" fails as too short.
     */
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    /**
     * 6 to 20 printable ASCII characters other than space (0x21 to 0x7e): "secret1" passes, "pass
     * word" fails on the space.
     */
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7e]{6,20}$");
    /**
     * A local part of letters, digits, dots, underscores or hyphens, then exactly one of the
     * listed mail domains; isEmail matches it against the lower-cased text.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._-]+@(qq\\.com|foxmail\\.com|163\\.com|126\\.com|yeah\\.net|sina\\.com|sohu\\.com|aliyun\\.com|139\\.com|gmail\\.com|outlook\\.com|hotmail\\.com|yahoo\\.com|icloud\\.com)$");

    /**
     * 用户名（或邮箱，登录时可用）与密码的格式检查，注册与登录共用。
     */
    public static boolean check(String name, String password) {
        // The null checks come first so that a matcher never receives null; the name may be either
        // a user name or an accepted email.
        return name != null && password != null
                && (USERNAME.matcher(name).matches() || isEmail(name))
                && PASSWORD.matcher(password).matches();
    }

    /**
     * 只接受通用邮箱。
     */
    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.toLowerCase()).matches();
    }

    public static String string(String s) {
        // Turns null into an empty string, so the result can be displayed or concatenated without
        // a null check.
        return s == null ? "" : s;
    }

    public static boolean isVip() {
        // The VIP field is compared as epoch milliseconds: an expiry of 0 or one in the past gives
        // false, and so does having no user logged in.
        return Const.user != null && Const.user.getVip() > System.currentTimeMillis();
    }

    /**
     * 控制台的编码写不出中文时（如 POSIX 区域设置）改用 UTF-8 输出，并检查工作目录可写（data.json 与 runtime 都放在这里）。
     */
    public static void setAndCheckEnv() {
        // The console's own encoding property is preferred, with native.encoding as the fallback;
        // either may be unset, which gives null.
        String encoding = System.getProperty("sun.stdout.encoding", System.getProperty("native.encoding"));
        // isSupported guards forName, which would throw on an unknown name; an encoding that
        // cannot write Const.appName is taken as unable to show the program's text.
        if (encoding == null || !Charset.isSupported(encoding) || !Charset.forName(encoding).newEncoder().canEncode(Const.appName)) {
            // The new streams write straight to the process's file descriptors with autoflush on,
            // replacing the earlier System.out and System.err.
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        }
        // An unwritable directory only produces a warning; the program carries on.
        if (!new File(System.getProperty("user.dir")).canWrite()) {
            System.err.println("工作目录不可写：" + System.getProperty("user.dir"));
        }
    }

    public static void copyFileUsingFileStreams(File source, File dest) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            // dest is created or truncated before the copy.
            in.transferTo(out);
        }
    }

    /**
     * 随程序发布的文件（geoip.dat、geosite.dat），取出到临时文件。
     */
    public static File getFile(String name) throws IOException {
        // Each call makes a new uniquely named file, so calling twice gives two copies; the suffix
        // keeps the original file name at the end.
        File file = File.createTempFile("leapvpn-", "-" + name);
        // The copy is removed when the JVM exits normally.
        file.deleteOnExit();
        try (InputStream in = Utils.class.getResourceAsStream("/geo/" + name)) {
            if (in == null) {
                throw new IOException("缺少文件：" + name);
            }
            // REPLACE_EXISTING is needed because createTempFile already made the empty file, and
            // Files.copy would otherwise fail with FileAlreadyExistsException.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * 界面初始化：系统外观，全部组件使用能显示中文的字体。
     */
    public static void initialization() {
        try {
            // If the system look and feel cannot be set, the default one stays and the fonts below
            // are still applied.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps the chosen family but makes it plain and 13 point.
        Font font = FontUtil.getDefaultFont().deriveFont(Font.PLAIN, 13f);
        Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Only FontUIResource entries are replaced, and the new value is wrapped the same way
            // so that look-and-feel code still treats it as a default font.
            if (UIManager.get(key) instanceof FontUIResource) {
                UIManager.put(key, new FontUIResource(font));
            }
        }
    }

    public static Point getCenterPoint(Dimension size) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // For a 1920 by 1080 screen and a 400 by 300 window this gives (760, 390); a window larger
        // than the screen gets negative coordinates.
        return new Point((screen.width - size.width) / 2, (screen.height - size.height) / 2);
    }

    public static void setClipboardString(String text) {
        StringSelection selection = new StringSelection(text);
        // The selection is also passed as its own owner, which is told when another program takes
        // the clipboard.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
}
