/*
 * Asks the address service at Const.baseDomain, over plain HTTP on port 8880, for the server's
 * ipv4 and ipv6 addresses and host, and tests whether hosts accept TCP connections. fetch builds
 * the URL, fetches it through HttpUtils.quickGet and parses the reply with fastjson; getAddress
 * and getAddressOld differ only in the path they ask for. ipv6Test reads the "ipv6" entry of
 * Const.serverAddrs, so that must be filled in before it is called.
 */
package com.mj.leapvpn.util;

import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.Const;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * 服务器地址：向当前的基础域名询问服务器的 ipv4、ipv6 地址和 host。
 */
public class ServerUtil {
    /**
     * Used both for the address service and by the one-argument isReachable.
     */
    public static final int port = 8880;

    /**
     * 向当前的基础域名请求 path，回复为 JSON；无法连接时抛出异常。
     */
    private static JSONObject fetch(String path) {
        String reply = HttpUtils.quickGet("http://" + Const.baseDomain + ":" + port + "/" + path);
        if (reply == null) {
            // Unlike quickGet's null, a failed lookup becomes an unchecked exception, which
            // callers must catch to go on.
            throw new IllegalStateException("无法获取服务器地址");
        }
        return JSONObject.parseObject(reply);
    }

    public static JSONObject getAddress(String name) {
        // The name is appended as it stands, without URL encoding.
        return fetch("address?name=" + name);
    }

    public static JSONObject getAddressOld() {
        return fetch("address.json");
    }

    /**
     * 服务器的 ipv6 地址能否连上。
     */
    public static boolean ipv6Test() {
        try {
            // The entry must be a full URL with an explicit port; a malformed URL throws
            // MalformedURLException, an IOException, and the test then gives false.
            URL url = new URL(Const.serverAddrs.getString("ipv6"));
            // A host may resolve to both kinds of address; only the IPv6 ones are tried, in order,
            // each with its own connect timeout, and the first that connects ends the search.
            for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
                if (address instanceof Inet6Address && isReachable(address.getHostAddress(), url.getPort(), Const.connectTimeout)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // Also reached when the host name does not resolve at all.
            return false;
        }
        return false;
    }

    public static boolean isReachable(String domain) {
        return isReachable(domain, port, Const.connectTimeout);
    }

    public static boolean isReachable(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            // Only the TCP connection is made; try-with-resources closes the socket at once, so
            // nothing is sent.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
