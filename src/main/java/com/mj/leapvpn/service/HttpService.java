/*
 * Static client for the account server. Every call builds a URL from Const.serverAddr plus a path,
 * sends either a GET through HttpUtils.quickGet or a URL-encoded form POST through
 * HttpUtils.request, and parses the reply with fastjson. A null reply from HttpUtils is passed on
 * as null or mapped to code -1, so callers can tell an unreachable server apart from an error code
 * in the JSON, where an integer code of 0 means success.
 */
package com.mj.leapvpn.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.Const;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.model.PayType;
import com.mj.leapvpn.model.User;
import com.mj.leapvpn.util.HttpUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * 账号服务器的接口。无法连接时返回 null（或说明里写的“无法连接”值）。
 * 会话由 login 打开，以 Cookie 带到之后的请求。
 */
public class HttpService {

    private static String get(String path) {
        return HttpUtils.quickGet(Const.serverAddr + path);
    }

    private static JSONObject post(String path, Map<String, String> form) {
        StringJoiner body = new StringJoiner("&");
        // Keys and values are URL-encoded in UTF-8, and a null value is sent as empty; e.g. name
        // "a b" becomes "name=a+b". Field order follows the HashMap and is not fixed.
        form.forEach((k, v) -> body.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8)));
        String reply = HttpUtils.request(Const.serverAddr + path, body.toString());
        return reply == null ? null : JSON.parseObject(reply);
    }

    private static JSONObject getJson(String path) {
        String reply = get(path);
        return reply == null ? null : JSON.parseObject(reply);
    }

    /**
     * 有新版本时带 force、version、description，否则为空对象。
     */
    public static JSONObject needUpdate() {
        // The current version is sent as a query parameter; no connection gives null.
        return getJson("update.json?version=" + Const.version);
    }

    public static String getMessageContent() {
        String message = get("message");
        if (message == null) {
            return null;
        }
        // Blank text is replaced so the caller always has something to show, while null still
        // means unreachable.
        return message.isBlank() ? "No message" : message;
    }

    /**
     * 成功时返回带密码的用户；被拒绝时用户名为空，userId 为错误码。
     */
    private static User toUser(JSONObject reply, String password) {
        if (reply == null) {
            return null;
        }
        User user;
        // getIntValue gives 0 when code is absent, so such a reply takes the success branch.
        if (reply.getIntValue("code") == 0) {
            user = reply.getObject("user", User.class);
            // The password comes from the caller, not from the reply.
            user.setPassword(password);
        } else {
            user = new User();
            user.setUserId(reply.getIntValue("code"));
        }
        return user;
    }

    public static User login(String nameOrEmail, String password) {
        Map<String, String> form = new HashMap<>();
        form.put("name", nameOrEmail);
        form.put("password", password);
        // Const.device is sent with every login.
        form.put("device", Const.device);
        return toUser(post("login", form), password);
    }

    /**
     * {email, getCode=1} 请求验证码（返回码 4），{username, password, email, code} 注册。
     */
    public static User register(Map<String, String> map) {
        // toUser stores the password only on code 0, so for a code request the missing password is
        // never used.
        return toUser(post("register", map), map.get("password"));
    }

    /**
     * 同 register：{email, getCode=1} 请求验证码（4），{email, code, password} 修改密码（0）。
     * 1 格式错误，3 邮箱未注册，5 验证码错误，-1 无法连接。
     */
    public static int changePassword(Map<String, String> map) {
        JSONObject reply = post("changePassword", map);
        return reply == null ? -1 : reply.getIntValue("code");
    }

    public static boolean logout() {
        JSONObject reply = getJson("logout");
        // True only for a reply with code 0; no connection counts as failure.
        return reply != null && reply.getIntValue("code") == 0;
    }

    public static List<Location> getLocations() {
        String reply = get("locations");
        // Parses a JSON array into Location beans; no connection gives null.
        return reply == null ? null : JSON.parseArray(reply, Location.class);
    }

    public static List<Location> getLocations(String type) {
        // type is URL-encoded so spaces or ampersands cannot break the query string.
        String reply = get("locations?type=" + URLEncoder.encode(type, StandardCharsets.UTF_8));
        return reply == null ? null : JSON.parseArray(reply, Location.class);
    }

    /**
     * {错误码, 配置链接}：0 成功，1 未登录，2 VIP已到期，3 节点不可用，4 VIP线路，-1 无法连接。
     */
    public static Object[] getVpnInfoNew(int locationId) {
        JSONObject reply = getJson("vpninfo?locationId=" + locationId);
        if (reply == null) {
            // -1 keeps the no-connection case distinct from every server code.
            return new Object[]{-1, null};
        }
        // getString gives null when the reply has no url.
        return new Object[]{reply.getIntValue("code"), reply.getString("url")};
    }

    public static String getAndroidUrl() {
        return get("android");
    }

    public static String getSignInInfo() {
        return get("signin/info");
    }

    /**
     * 0 签到成功，1 未登录，2 今日已签到，-1 无法连接。
     */
    public static int signIn() {
        // Sent as a POST with an empty body.
        JSONObject reply = post("signin", new HashMap<>());
        return reply == null ? -1 : reply.getIntValue("code");
    }

    public static PayType[] getPayTypes() {
        String reply = get("paytypes");
        // Converted to an array for the dialog's loop; no connection gives null.
        return reply == null ? null : JSON.parseArray(reply, PayType.class).toArray(new PayType[0]);
    }

    /**
     * {订单号, 支付链接}；无法连接或被拒绝时为 null。
     */
    public static String[] pay(int payType) {
        Map<String, String> form = new HashMap<>();
        form.put("payType", String.valueOf(payType));
        JSONObject reply = post("pay", form);
        // Any non-zero code collapses to null, so callers show the same message for a rejection
        // and for no connection.
        if (reply == null || reply.getIntValue("code") != 0) {
            return null;
        }
        return new String[]{reply.getString("orderId"), reply.getString("link")};
    }

    /**
     * {错误码, 是否已支付}：0 查询成功，1 未登录，2 订单号错误，-1 无法连接。
     */
    public static Object[] query(String orderId) {
        JSONObject reply = getJson("query?orderId=" + URLEncoder.encode(orderId, StandardCharsets.UTF_8));
        if (reply == null) {
            return new Object[]{-1, false};
        }
        // paid is false on -1 and whenever the field is missing.
        return new Object[]{reply.getIntValue("code"), reply.getBooleanValue("paid")};
    }
}
