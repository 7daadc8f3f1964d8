/*
 * Calls HttpService and ServerUtil over HTTP after Gui.start has run once for the class, and
 * checks the codes and values the client returns. The login test depends on one session lasting
 * across calls in order: login opens it, signIn, pay and query use it, and logout ends it, after
 * which the same calls give the not-logged-in code 1. Tests that change shared values
 * (Const.serverAddr, the server data's message entry) restore them in finally blocks so later
 * tests see the old values.
 */
package com.mj.leapvpn.service;

import com.mj.leapvpn.Const;
import com.mj.leapvpn.Gui;
import com.mj.leapvpn.StandIn;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.util.AesUtil;
import com.mj.leapvpn.util.HttpUtils;
import com.mj.leapvpn.util.ServerUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** HttpService and ServerUtil against the stand-in server, as the program calls them. */
class HttpServiceTest {
    @BeforeAll
    static void server() throws Exception {
        Gui.start();
    }

    @Test
    void loginSessionCarriesToSignInPayAndQueryUntilLogout() throws Exception {
        StandIn.account("lily", 0);
        // A failed login still returns a user object whose getUserId holds the failure code: 1
        // when the name fails the format check (this one has a space), 2 for a wrong password.
        assertEquals(1, HttpService.login("a b", "secret1").getUserId());
        assertEquals(2, HttpService.login("lily", "wrongpw1").getUserId());
        // After a wrong password, Utils.string is expected to turn the username into an empty
        // string.
        assertEquals("", com.mj.leapvpn.util.Utils.string(HttpService.login("lily", "wrongpw1").getUsername()));
        // Logging in by email also works, and the returned user keeps the password that was sent.
        assertEquals("secret1", HttpService.login("lily@qq.com", "secret1").getPassword());

        // The first sign-in of the day gives 0 and a second one the same day gives 2. The account
        // started with vip 0, so the bonus must put a fresh login's VIP end after now.
        assertEquals(0, HttpService.signIn());
        assertEquals(2, HttpService.signIn());
        assertTrue(HttpService.login("lily", "secret1").getVip() > System.currentTimeMillis());

        // The first offered pay type is used; order[0] is the order id that query takes.
        String[] order = HttpService.pay(HttpService.getPayTypes()[0].getPayType());
        // query returns {code, paid}: it gives 0 with false until markPaid, then 0 with true, and
        // code 2 for an id with no order.
        assertArrayEquals(new Object[]{0, false}, HttpService.query(order[0]));
        StandIn.server.markPaid(order[0]);
        assertArrayEquals(new Object[]{0, true}, HttpService.query(order[0]));
        assertEquals(2, HttpService.query("no-such-order")[0]);

        // Once logout succeeds, every call that needs a session gives 1, and pay gives null
        // instead of an order.
        assertTrue(HttpService.logout());
        assertEquals(1, HttpService.signIn());
        assertEquals(1, HttpService.query(order[0])[0]);
        assertEquals(1, HttpService.getVpnInfoNew(1)[0]);
        assertNull(HttpService.pay(1));
    }

    @Test
    void vpnInfoLinkServesTheEncryptedConfig() throws Exception {
        // The account gets one minute of VIP time, so location 3 is served whether or not that
        // line is free; info[1] is the config link.
        StandIn.account("mike", System.currentTimeMillis() + 60_000);
        HttpService.login("mike", "secret1");
        Object[] info = HttpService.getVpnInfoNew(3);
        assertEquals(0, info[0]);
        // Adding pac=true asks for routing rules. The decrypted text must then hold the inbounds,
        // the local socks port, the line's host and the geosite rule, while the plain link's
        // config has no geosite rule.
        String pac = AesUtil.decrypt(HttpUtils.quickGet(info[1] + "&pac=true"));
        assertTrue(pac.contains("\"inbounds\"") && pac.contains("10808") && pac.contains("node-us.gamma.example") && pac.contains("geosite:cn"), pac);
        assertFalse(AesUtil.decrypt(HttpUtils.quickGet((String) info[1])).contains("geosite"));
        // decrypt must throw IllegalArgumentException for Base64 text that the cipher did not
        // produce.
        assertThrows(IllegalArgumentException.class, () -> AesUtil.decrypt("bm90IGVuY3J5cHRlZA=="));
    }

    @Test
    void changePasswordUsesTheMailedCode() throws Exception {
        StandIn.account("nina", 0);
        // changePassword returns the server's code: 3 for an email with no account, 4 once a code
        // is mailed, 5 for a wrong code, and 0 for the code read from mailedCodes, after which
        // only the new password logs in.
        assertEquals(3, HttpService.changePassword(Map.of("email", "nobody@qq.com", "getCode", "1")));
        assertEquals(4, HttpService.changePassword(Map.of("email", "nina@qq.com", "getCode", "1")));
        assertEquals(5, HttpService.changePassword(Map.of("email", "nina@qq.com", "code", "x", "password", "newpass1")));
        String code = StandIn.server.mailedCodes.get("nina@qq.com");
        assertEquals(0, HttpService.changePassword(Map.of("email", "nina@qq.com", "code", code, "password", "newpass1")));
        assertEquals(2, HttpService.login("nina", "secret1").getUserId());
        assertEquals("nina", HttpService.login("nina", "newpass1").getUsername());
    }

    @Test
    void readsTheServersOffersAndTexts() throws Exception {
        assertEquals(StandIn.server.data.getString("message"), HttpService.getMessageContent());
        assertEquals(StandIn.server.data.getString("android"), HttpService.getAndroidUrl());
        assertEquals("1天", HttpService.getSignInInfo());
        List<Location> type2 = HttpService.getLocations("2");
        // Only type 2 locations come back, in data order, and locationDetails is itself a JSON
        // string that holds the port.
        assertEquals(List.of("美国", "德国"), type2.stream().map(Location::toString).toList());
        assertEquals(8880, com.alibaba.fastjson.JSON.parseObject(type2.get(0).getLocationDetails()).getIntValue("port"));
        assertFalse(HttpService.needUpdate().containsKey("force"));
        // An empty message entry must read as the client's fallback text; put returns the old
        // value so finally can restore it for the other tests.
        Object message = StandIn.server.data.put("message", "");
        try {
            assertEquals("No message", HttpService.getMessageContent());
        } finally {
            StandIn.server.data.put("message", message);
        }
    }

    @Test
    void unreachableServerGivesTheUnreachableAnswers() {
        // Every request reads the static Const.serverAddr, so it is swapped and restored in
        // finally. Pointed at an address the test expects to be unreachable, object-returning
        // methods give null, logout gives false and code-returning methods give -1.
        String serverAddr = Const.serverAddr;
        Const.serverAddr = "http://home.gamma.example:9/";
        try {
            assertNull(HttpService.needUpdate());
            assertNull(HttpService.getMessageContent());
            assertNull(HttpService.login("lily", "secret1"));
            assertNull(HttpService.register(Map.of("email", "x@qq.com", "getCode", "1")));
            assertFalse(HttpService.logout());
            assertNull(HttpService.getLocations());
            assertEquals(-1, HttpService.getVpnInfoNew(1)[0]);
            assertNull(HttpService.getSignInInfo());
            assertEquals(-1, HttpService.signIn());
            assertNull(HttpService.getPayTypes());
            assertEquals(-1, HttpService.query("1")[0]);
            assertEquals(-1, HttpService.changePassword(Map.of("email", "x@qq.com", "getCode", "1")));
        } finally {
            Const.serverAddr = serverAddr;
        }
    }

    @Test
    void serverUtilAsksTheBaseDomainForTheAddresses() {
        // getAddress is expected to return the address entry for a known name and to throw a
        // RuntimeException for an unknown one.
        assertEquals("http://home.gamma.example:8880/", ServerUtil.getAddress("leap").getString("ipv4"));
        assertThrows(RuntimeException.class, () -> ServerUtil.getAddress("other"));
        assertEquals("home.gamma.example:8880", ServerUtil.getAddressOld().getJSONObject("leapvpn").getString("host"));
        assertTrue(ServerUtil.isReachable("theta.example"));
        assertFalse(ServerUtil.isReachable("node-de.gamma.example", 9, 1000));
        assertFalse(ServerUtil.ipv6Test());
    }
}
