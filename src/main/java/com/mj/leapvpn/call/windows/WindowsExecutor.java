/*
 * Switches the Windows system proxy by running reg add against the current user's Internet
 * Settings key: enableProxy writes the server, the bypass list and the enable flag, and
 * disableProxy clears only the flag.
 */
package com.mj.leapvpn.call.windows;

import com.mj.leapvpn.call.Executor;

import java.io.IOException;

/**
 * Windows：运行库为 xray.exe，系统代理写入注册表的 Internet Settings。
 */
public class WindowsExecutor extends Executor {
    private static final String KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    public WindowsExecutor() {
        super("xray.exe");
    }

    private static void reg(String name, String type, String value) {
        try {
            // /f overwrites an existing value without prompting; waitFor keeps the writes in
            // order.
            new ProcessBuilder("reg", "add", KEY, "/v", name, "/t", type, "/d", value, "/f").inheritIO().start().waitFor();
        } catch (IOException e) {
            System.err.println("未找到reg，请手动设置代理：" + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void enableProxy() {
        reg("ProxyServer", "REG_SZ", "127.0.0.1:10809");
        reg("ProxyOverride", "REG_SZ", "localhost;127.*;<local>");
        // The enable flag is written last, after the server and the bypass list.
        reg("ProxyEnable", "REG_DWORD", "1");
    }

    @Override
    public void disableProxy() {
        reg("ProxyEnable", "REG_DWORD", "0");
    }
}
