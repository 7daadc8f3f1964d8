/*
 * Switches the macOS system proxy through the networksetup command. services reads the enabled
 * network services from networksetup output, and enableProxy and disableProxy set or turn off the
 * HTTP, HTTPS and SOCKS proxies on every one of them. The runtime name "xray" is handed to the
 * Executor superclass.
 */
package com.mj.leapvpn.call.darwin;

import com.mj.leapvpn.call.Executor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * macOS：运行库为 xray，系统代理用 networksetup 给每个网络服务设置。
 */
public class DarwinExecutor extends Executor {
    public DarwinExecutor() {
        super("xray");
    }

    /**
     * Runs networksetup with the given arguments, with stderr merged into stdout, and returns the
     * output; a missing command or an interruption yields an empty string, so services then finds
     * nothing and the proxy loops do nothing.
     */
    private static String networksetup(String... args) {
        List<String> command = new ArrayList<>(List.of("networksetup"));
        command.addAll(List.of(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The output is read fully before waitFor so the child cannot block on a full pipe.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (IOException e) {
            System.err.println("未找到networksetup，请手动设置代理：" + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        return "";
    }

    /**
     * 第一行是说明，以 * 开头的是已停用的服务。
     */
    private static List<String> services() {
        List<String> services = new ArrayList<>();
        String[] lines = networksetup("-listallnetworkservices").split("\n");
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].isBlank() && !lines[i].startsWith("*")) {
                services.add(lines[i].trim());
            }
        }
        return services;
    }

    @Override
    public void enableProxy() {
        for (String service : services()) {
            // HTTP and HTTPS go to local port 10809 and SOCKS to 10808, the same ports the Linux
            // and Windows executors use.
            networksetup("-setwebproxy", service, "127.0.0.1", "10809");
            networksetup("-setsecurewebproxy", service, "127.0.0.1", "10809");
            networksetup("-setsocksfirewallproxy", service, "127.0.0.1", "10808");
        }
    }

    @Override
    public void disableProxy() {
        for (String service : services()) {
            networksetup("-setwebproxystate", service, "off");
            networksetup("-setsecurewebproxystate", service, "off");
            networksetup("-setsocksfirewallproxystate", service, "off");
        }
    }
}
