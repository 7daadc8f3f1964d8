/*
 * Stand-in for the account server that the client talks to (login, register, locations, VPN info, pay,
 * sign-in, update, announcement, runtime download). It is not the real server: it runs on this machine,
 * holds users, sessions and orders in memory, reads everything else from stubs/server-data.json, and
 * prints the codes it would send by mail (stand-in for mail). No URL marks an order paid: only a
 * test's own call of markPaid does.
 * Start: java -cp <jar>:target/test-classes stubs.AccountServer [data file]
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AccountServer {
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7e]{6,20}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
    private static final long DAY = 24L * 60 * 60 * 1000;

    public static class Account {
        public int userId;
        public String username;
        public String password;
        public String email;
        public long vip;
        public LocalDate signedIn;
    }

    public static class Order {
        public String orderId;
        public String username;
        public int days;
        public boolean paid;
    }

    public final JSONObject data;
    public final File dir;
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Map<String, String> mailedCodes = new ConcurrentHashMap<>();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<String, Integer> configKeys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public AccountServer(File dataFile) throws IOException {
        data = JSON.parseObject(Files.readString(dataFile.toPath()));
        dir = dataFile.getAbsoluteFile().getParentFile();
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(new File(args.length > 0 ? args[0] : "stubs/server-data.json"));
        server.start();
        System.out.println("stand-in account server on 127.0.0.1:" + server.data.getIntValue("port"));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", data.getIntValue("port")), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "error");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The test's own call: the order is paid and its days go to the user's VIP time. */
    public void markPaid(String orderId) {
        Order order = orders.get(orderId);
        order.paid = true;
        addVip(accounts.get(order.username), order.days);
    }

    private void addVip(Account account, int days) {
        account.vip = Math.max(account.vip, System.currentTimeMillis()) + days * DAY;
    }

    private void handle(HttpExchange exchange) throws Exception {
        Map<String, String> p = params(exchange);
        Account user = currentUser(exchange);
        String path = exchange.getRequestURI().getPath().substring(1);
        switch (path) {
            case "address" -> {
                if ("leap".equals(p.get("name"))) reply(exchange, 200, data.getString("address"));
                else reply(exchange, 404, "unknown name");
            }
            case "address.json" -> reply(exchange, 200, new JSONObject(Map.of("leapvpn", data.getJSONObject("address"))).toJSONString());
            case "update.json" -> {
                JSONObject offer = data.getJSONObject("update");
                JSONObject answer = new JSONObject();
                if (offer != null && !offer.getString("version").equals(p.get("version"))) {
                    answer.put("version", offer.getString("version"));
                    answer.put("description", offer.getString("description"));
                    answer.put("force", offer.getBooleanValue("force"));
                }
                reply(exchange, 200, answer.toJSONString());
            }
            case "update" -> reply(exchange, 200, Files.readAllBytes(dir.toPath().resolve(data.getJSONObject("update").getString("file"))));
            case "message" -> reply(exchange, 200, data.getString("message") == null ? "" : data.getString("message"));
            case "android" -> reply(exchange, 200, data.getString("android"));
            case "signin/info" -> reply(exchange, 200, data.getIntValue("signInBonusDays") + "天");
            case "login" -> login(exchange, p);
            case "register" -> register(exchange, p);
            case "changePassword" -> changePassword(exchange, p);
            case "logout" -> {
                sessions.remove(String.valueOf(sessionId(exchange)));
                code(exchange, 0, null);
            }
            case "locations" -> {
                JSONArray list = new JSONArray();
                for (JSONObject l : data.getJSONArray("locations").toJavaList(JSONObject.class)) {
                    if (p.get("type") == null || p.get("type").equals(l.getString("locationType"))) {
                        JSONObject location = new JSONObject();
                        location.put("locationId", l.getIntValue("locationId"));
                        location.put("locationType", l.getIntValue("locationType"));
                        location.put("locationName", l.getString("locationName"));
                        location.put("locationDetails", new JSONObject(Map.of("url", l.getString("url"), "port", l.getIntValue("port"))).toJSONString());
                        list.add(location);
                    }
                }
                reply(exchange, 200, list.toJSONString());
            }
            case "vpninfo" -> vpnInfo(exchange, p, user);
            case "config" -> config(exchange, p);
            case "signin" -> {
                if (user == null) code(exchange, 1, null);
                else if (LocalDate.now().equals(user.signedIn)) code(exchange, 2, null);
                else {
                    user.signedIn = LocalDate.now();
                    addVip(user, data.getIntValue("signInBonusDays"));
                    code(exchange, 0, null);
                }
            }
            case "paytypes" -> reply(exchange, 200, data.getString("payTypes"));
            case "pay" -> pay(exchange, p, user);
            case "query" -> {
                Order order = orders.get(String.valueOf(p.get("orderId")));
                if (user == null) code(exchange, 1, null);
                else if (order == null || !order.username.equals(user.username)) code(exchange, 2, null);
                else code(exchange, 0, Map.of("paid", order.paid));
            }
            default -> {
                if (path.startsWith("order/")) {
                    reply(exchange, 200, "订单 " + path.substring(6) + "：替身服务器不收款，订单保持未支付");
                } else if (path.matches("(linux|windows|darwin)-\\w+\\.zip")) {
                    reply(exchange, 200, coreZip(path.startsWith("windows") ? "xray.exe" : "xray"));
                } else if (path.matches("(linux|windows|darwin)-\\w+\\.sha256")) {
                    reply(exchange, 200, sha256(coreBytes()));
                } else {
                    reply(exchange, 404, "not found");
                }
            }
        }
    }

    private void login(HttpExchange exchange, Map<String, String> p) throws IOException {
        String name = p.getOrDefault("name", "");
        String password = p.getOrDefault("password", "");
        if (!(USERNAME.matcher(name).matches() || EMAIL.matcher(name).matches()) || !PASSWORD.matcher(password).matches()) {
            code(exchange, 1, null);
            return;
        }
        Account account = accounts.get(name);
        if (account == null) {
            account = byEmail(name);
        }
        if (account == null || !account.password.equals(password)) {
            code(exchange, 2, null);
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, account.username);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        code(exchange, 0, Map.of("user", userJson(account)));
    }

    private JSONObject userJson(Account account) {
        JSONObject json = new JSONObject();
        json.put("userId", account.userId);
        json.put("username", account.username);
        json.put("email", account.email);
        json.put("vip", account.vip);
        return json;
    }

    private Account byEmail(String email) {
        return accounts.values().stream().filter(a -> a.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    /** The entry of the data file's array whose key has this value, or null. */
    private JSONObject entry(String array, String key, Object value) {
        return data.getJSONArray(array).toJavaList(JSONObject.class).stream()
                .filter(e -> e.getString(key).equals(String.valueOf(value))).findFirst().orElse(null);
    }

    private void mailCode(String email) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        mailedCodes.put(email.toLowerCase(), code);
        System.out.println("[mail stand-in] to " + email + ": 您的验证码是 " + code);
    }

    /** The mailed code is checked once: a right one is used up. */
    private boolean codeMatches(Map<String, String> p) {
        return p.get("code") != null && mailedCodes.remove(p.get("email").toLowerCase(), p.get("code"));
    }

    private void register(HttpExchange exchange, Map<String, String> p) throws IOException {
        String email = p.getOrDefault("email", "");
        if (!EMAIL.matcher(email).matches()) code(exchange, 1, null);
        else if ("1".equals(p.get("getCode"))) {
            if (byEmail(email) != null) code(exchange, 3, null);
            else {
                mailCode(email);
                code(exchange, 4, null);
            }
        } else if (!USERNAME.matcher(p.getOrDefault("username", "")).matches() || !PASSWORD.matcher(p.getOrDefault("password", "")).matches()) code(exchange, 1, null);
        else if (accounts.containsKey(p.get("username"))) code(exchange, 2, null);
        else if (byEmail(email) != null) code(exchange, 3, null);
        else if (!codeMatches(p)) code(exchange, 5, null);
        else {
            Account account = new Account();
            account.userId = accounts.size() + 1;
            account.username = p.get("username");
            account.password = p.get("password");
            account.email = email;
            accounts.put(account.username, account);
            code(exchange, 0, Map.of("user", userJson(account)));
        }
    }

    private void changePassword(HttpExchange exchange, Map<String, String> p) throws IOException {
        String email = p.getOrDefault("email", "");
        Account account = byEmail(email);
        if (!EMAIL.matcher(email).matches()) code(exchange, 1, null);
        else if (account == null) code(exchange, 3, null);
        else if ("1".equals(p.get("getCode"))) {
            mailCode(email);
            code(exchange, 4, null);
        } else if (!PASSWORD.matcher(p.getOrDefault("password", "")).matches()) code(exchange, 1, null);
        else if (!codeMatches(p)) code(exchange, 5, null);
        else {
            account.password = p.get("password");
            code(exchange, 0, null);
        }
    }

    /** 1 not logged in, 3 no such line or the line is down, 0 free line, 4 VIP line / 2 other line without VIP time. */
    private void vpnInfo(HttpExchange exchange, Map<String, String> p, Account user) throws IOException {
        JSONObject location = entry("locations", "locationId", p.get("locationId"));
        boolean vip = user != null && user.vip > System.currentTimeMillis();
        if (user == null) code(exchange, 1, null);
        else if (location == null || location.getBooleanValue("down")) code(exchange, 3, null);
        else if (!location.getBooleanValue("free") && !vip) code(exchange, location.getBooleanValue("vipOnly") ? 4 : 2, null);
        else {
            String key = UUID.randomUUID().toString();
            configKeys.put(key, location.getIntValue("locationId"));
            code(exchange, 0, Map.of("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/config?key=" + key));
        }
    }

    /** The core's config for the line the key was given for, AES/ECB/PKCS5Padding with the shared key, in Base64. */
    private void config(HttpExchange exchange, Map<String, String> p) throws Exception {
        Integer id = configKeys.get(String.valueOf(p.get("key")));
        if (id == null) {
            reply(exchange, 404, "unknown key");
            return;
        }
        JSONObject location = entry("locations", "locationId", id);
        JSONObject config = JSON.parseObject("{\"log\":{\"loglevel\":\"warning\"},"
                + "\"inbounds\":[{\"port\":10808,\"listen\":\"127.0.0.1\",\"protocol\":\"socks\"},{\"port\":10809,\"listen\":\"127.0.0.1\",\"protocol\":\"http\"}],"
                + "\"outbounds\":[{\"protocol\":\"vmess\",\"settings\":{\"vnext\":[]}},{\"protocol\":\"freedom\",\"tag\":\"direct\"}]}");
        config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext")
                .add(new JSONObject(Map.of("address", location.getString("url"), "port", location.getIntValue("port"), "users", JSONArray.parseArray("[{\"id\":\"" + UUID.nameUUIDFromBytes(location.getString("url").getBytes()) + "\"}]"))));
        if ("true".equals(p.get("pac"))) {
            config.put("routing", JSON.parseObject("{\"rules\":[{\"type\":\"field\",\"outboundTag\":\"direct\",\"domain\":[\"geosite:cn\"]},{\"type\":\"field\",\"outboundTag\":\"direct\",\"ip\":[\"geoip:cn\",\"geoip:private\"]}]}"));
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(data.getString("aesKey").getBytes(StandardCharsets.UTF_8), "AES"));
        reply(exchange, 200, Base64.getEncoder().encodeToString(cipher.doFinal(config.toJSONString().getBytes(StandardCharsets.UTF_8))));
    }

    private void pay(HttpExchange exchange, Map<String, String> p, Account user) throws IOException {
        JSONObject payType = entry("payTypes", "payType", p.get("payType"));
        if (user == null) code(exchange, 1, null);
        else if (payType == null) code(exchange, 2, null);
        else {
            Order order = new Order();
            order.orderId = String.valueOf(System.currentTimeMillis()) + random.nextInt(1000);
            order.username = user.username;
            order.days = payType.getIntValue("days");
            orders.put(order.orderId, order);
            code(exchange, 0, Map.of("orderId", order.orderId, "link", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/order/" + order.orderId));
        }
    }

    public byte[] coreBytes() throws IOException {
        return Files.readAllBytes(dir.toPath().resolve(data.getString("core")));
    }

    private byte[] coreZip(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(coreBytes());
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    public static String sha256(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private String sessionId(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session")) return pair[1].replace("\"", "");
            }
        }
        return null;
    }

    private Account currentUser(HttpExchange exchange) {
        String username = sessions.get(String.valueOf(sessionId(exchange)));
        return username == null ? null : accounts.get(username);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void code(HttpExchange exchange, int code, Map<String, Object> more) throws IOException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        if (more != null) json.putAll(more);
        reply(exchange, 200, json.toJSONString());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
