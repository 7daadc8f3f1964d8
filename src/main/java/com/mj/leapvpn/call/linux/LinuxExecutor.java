/*
 * Switches the GNOME system proxy through gsettings: enableProxy writes host and port for HTTP,
 * HTTPS and SOCKS and then sets the mode to manual, while disableProxy only sets the mode to none,
 * leaving hosts and ports in place.
 */
package com.mj.leapvpn.call.linux;

import com.mj.leapvpn.call.Executor;

import java.io.IOException;

/**
 * Linux：运行库为 xray，系统代理用 GNOME 的 gsettings 设置。
 */
public class LinuxExecutor extends Executor {
    public LinuxExecutor() {
        super("xray");
    }

    private static void gsettings(String schema, String key, String value) {
        try {
            // inheritIO sends gsettings output to this process's console; waitFor keeps the calls
            // in order.
            new ProcessBuilder("gsettings", "set", schema, key, value).inheritIO().start().waitFor();
        } catch (IOException e) {
            System.err.println("未找到gsettings，请手动设置代理：" + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void enableProxy() {
        gsettings("org.gnome.system.proxy.http", "host", "127.0.0.1");
        gsettings("org.gnome.system.proxy.http", "port", "10809");
        gsettings("org.gnome.system.proxy.https", "host", "127.0.0.1");
        gsettings("org.gnome.system.proxy.https", "port", "10809");
        gsettings("org.gnome.system.proxy.socks", "host", "127.0.0.1");
        gsettings("org.gnome.system.proxy.socks", "port", "10808");
        // The mode is set last so the proxy is switched on only after all hosts and ports are
        // written.
        gsettings("org.gnome.system.proxy", "mode", "manual");
    }

    @Override
    public void disableProxy() {
        gsettings("org.gnome.system.proxy", "mode", "none");
    }
}
