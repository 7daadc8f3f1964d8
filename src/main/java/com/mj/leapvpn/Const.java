/*
 * Holds the program's shared static state: settings flags, the logged-in user, the chosen location
 * and the server address that the network code builds its URLs from. Loading the class starts a
 * background lookup of the server address (getIp, falling back to getDomainAndIp) and then calls
 * DataUtil.load(). serverAddr and host therefore hold the hard-coded ipv4 defaults until a lookup
 * replaces them, and ipGot tells whether one has finished. Both lookup paths run an IPv6 probe in
 * parallel and join it before choosing between the ipv6 and ipv4 entries.
 */
package com.mj.leapvpn;

import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.model.User;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.ServerUtil;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;

public class Const {
    public final static boolean isDebug = false;
    public static List<String> baseDomains = Arrays.asList("alpha.example", "beta.example", "gamma.example", "delta.example", "epsilon.example", "zeta.example", "eta.example", "theta.example");
    public static List<String> dnsServers = Arrays.asList("","223.5.5.5", "2400:3200::1", "114.114.114.114", "2001:dc7:1000::1", "1.1.1.1", "8.8.8.8");
    /**
     * Starts as the first entry and is overwritten by getDomainAndIp with whichever domain its
     * probes found reachable.
     */
    public static String baseDomain = baseDomains.get(0);
    public final static int localPort = 24139;
    /**
     * requireNonNull makes loading this class fail with a NullPointerException when the icon
     * resource is absent, instead of producing an icon with no image.
     */
    public final static ImageIcon icon = new ImageIcon(Objects.requireNonNull(Const.class.getResource("/image/ic_launcher.png")));
    public static final int socketTimeout = 3000;
    public static final int connectTimeout = 3000;
    public static User user;
    public static Location currentLocation = new Location(0, 0, "未选择");
    public static final String appName = "飞跃VPN";
    public static boolean connected;
    public static boolean autoStart = true;
    public static boolean autoConnect = true;
    public static boolean pac = true;
    public static boolean autoLogin = false;
    public static String version = "Java-1.7";
    public static String aes = "AES_KEY_16_BYTES";
    /**
     * Built from the os.name property, so a Linux JVM gives "Java-Linux".
     */
    public static String device = "Java-" + System.getProperty("os.name");

    /**
     * Reads the same flag that Call.start sets to true after launching the core and Call.stop sets
     * back to false.
     */
    public static boolean connected() {
        return connected;
    }

    public static String username;
    public static String password;
    public static String neverShowMessageDialog;

    public static final String officialWebsite = "http://gamma.example/leapvpn.html";

    public static boolean ipv6Support = false;
    public static String serverAddr;
    public static String host;
    public static boolean ipGot = false;

    static {
        // Static initializers run in textual order, so this property is set before the block below
        // starts the address lookup.
        System.setProperty("dns.server", "223.5.5.5,1.1.1.1,8.8.8.8");
    }

    public static JSONObject serverAddrs = new JSONObject();

    static {
        serverAddrs.put("ipv4", "http://home.gamma.example:8880/");
        serverAddrs.put("ipv6", "http://ipv6.gamma.example:8880/");
        serverAddrs.put("host", "home.gamma.example:8880");
        // These defaults are what callers see until a lookup finishes; a lookup that never
        // succeeds leaves them in place.
        serverAddr = serverAddrs.getString("ipv4");
        host = serverAddrs.getString("host");
        getIp();
        DataUtil.load();
    }

    /**
     * Returns at once; all work runs on a new thread, which clears ipGot, starts the IPv6 probe
     * and fetches the address map. Any exception from the fetch or the join hands over to
     * getDomainAndIp.
     */
    public static void getIp() {
        Thread lookup = new Thread(() -> {
            ipGot = false;
            Thread probe = new Thread(()->{
                ipv6Support = ServerUtil.ipv6Test();
            });
            probe.start();
            try {
                serverAddrs = ServerUtil.getAddress("leap");
                // The probe writes ipv6Support on its own thread, so without this join the choice
                // below could read the default false.
                probe.join();
                serverAddr = ipv6Support ? serverAddrs.getString("ipv6") : serverAddrs.getString("ipv4");
                host = serverAddrs.getString("host");
                ipGot = true;
            } catch (Exception e) {
                e.printStackTrace();
                getDomainAndIp();
            }
        });
        // Threads inherit this, so the retry in getDomainAndIp doesn't keep the console alive once its command has returned.
        lookup.setDaemon(GraphicsEnvironment.isHeadless());
        lookup.start();
    }

    /**
     * Runs in two phases on a new thread: first it waits until any base domain is reachable, then
     * it retries getAddressOld until one attempt completes, and only then sets ipGot.
     */
    public static void getDomainAndIp() {
        new Thread(() -> {
            ipGot = false;
            AtomicBoolean domainGot = new AtomicBoolean(false);
            // probe all domains in parallel; the first reachable one wins
            baseDomains.forEach(domain -> new Thread(() -> {
                // Each thread keeps retrying its own domain and stops as soon as any thread has
                // set domainGot.
                while (!domainGot.get()) {
                    boolean success = ServerUtil.isReachable(domain);
                    if (success) {
                        domainGot.set(true);
                        baseDomain = domain;
                    }
                }
            }).start());
            // Holds the address phase back until a domain has answered.
            while (!domainGot.get()) {
                try {
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Exits only through the return below; each failed attempt is printed and retried with
            // a fresh IPv6 probe.
            while (true) {
                try {
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Thread probe = new Thread(()->{
                    ipv6Support = ServerUtil.ipv6Test();
                });
                probe.start();
                try {
                    // The address map is the "leapvpn" entry of the response.
                    serverAddrs = ServerUtil.getAddressOld().getJSONObject("leapvpn");
                    probe.join();
                    serverAddr = ipv6Support ? serverAddrs.getString("ipv6") : serverAddrs.getString("ipv4");
                    host = serverAddrs.getString("host");
                    ipGot = true;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static boolean isExamining;

    public final static String privacy = "        ◆ 隐私政策\n" +
            "        我们将保护您的隐私，隐藏真实IP地址，不保存任何日志，使用加密技术传输您的流量，让您实现真正的匿名访问。\n" +
            "        ◆ 免责声明\n" +
            "        使用本软件的同时，请严格遵守您所在国家、地区的法律法规。\n" +
            "        我们的软件仅供科研,学习,教育,等一切合法目的使用。\n" +
            "        严禁一切违反您所在国家、地区及服务器所在国法律的行为。\n" +
            "        使用本软件将被视为对本声明全部内容的认可。";

    /**
     * Set by Main.main from GraphicsEnvironment.isHeadless(); Call.start and Executor read it to
     * choose console output and to exit once the core has started.
     */
    public static boolean headless;
}
