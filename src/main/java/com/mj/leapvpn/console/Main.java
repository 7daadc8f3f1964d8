/*
 * Command-line entry point that prints the version and user agreement, then runs one command
 * chosen by the first argument. Before any command it asks the server whether an update is
 * available, and it may download one and exit, either because the update is forced or because the
 * user agreed to it. Commands that need an account first log in again with the credentials saved
 * in Const through loginUser. Register and login store the accepted credentials in Const and
 * persist them with DataUtil.save. All prompts read from the single shared Scanner, and the
 * results are kept in static Const fields such as user, username, password and currentLocation.
 */
package com.mj.leapvpn.console;

import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.Const;
import com.mj.leapvpn.call.Call;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.model.PayType;
import com.mj.leapvpn.model.User;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.util.ConsoleQRcode;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.HttpUtils;
import com.mj.leapvpn.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class Main {

    public static void main(String[] args) {
        System.out.println("欢迎使用飞跃，版本" + Const.version);
        System.out.println("用户协议：");
        System.out.println(Const.privacy);
        // With no arguments only the help text is shown, and the method returns before any network
        // call is made.
        if (args.length == 0) {
            showHelp();
            return;
        }
        // Every command past this point needs the update check to succeed, except -discon: it only
        // stops the local core and proxy, so it still runs when the server can't be reached.
        JSONObject j = HttpService.needUpdate();
        if (j == null) {
            System.err.println("无法连接至服务器");
            if (!args[0].equals("-discon") && !args[0].equals("-disconnect")) return;
            // An empty object has no "force" key, so the update handling below is skipped and the
            // disconnect command runs without the server.
            j = new JSONObject();
        }
        // A "force" key means a newer version exists. A true value downloads it at once and ends
        // the program, while false asks the user first.
        if (j.containsKey("force")) {
            if (j.getBooleanValue("force")) {
                System.out.println("正在更新");
                HttpUtils.update(new HttpUtils.OnDownloadProgress() {
                    @Override
                    public void onProgress(long offset, long length) {
                        // Casting to double avoids integer division, which would print 0 until the
                        // download finished. For example, offset 512 of length 2048 gives 0.25 *
                        // 100, which prints "25%".
                        System.out.println((int) ((double) offset / length * 100) + "%");
                    }
                });
                return;
            } else {
                System.out.println("发现新版本:\n版本:" + j.getString("version") + "\n更新内容:" + j.getString("description") + "\n是否更新？Y/n");
                {
                    // Only "y" or "Y" starts the download. Any other answer, including an empty
                    // line, declines and lets the chosen command run.
                    String y = input.nextLine();
                    if (y.equalsIgnoreCase("y")) {
                        System.out.println("正在更新");
                        HttpUtils.update(new HttpUtils.OnDownloadProgress() {
                            @Override
                            public void onProgress(long offset, long length) {
                                System.out.println((int) ((double) offset / length * 100) + "%");
                            }
                        });
                        return;
                    } else {
                        System.out.println("取消更新");
                    }
                }
            }
        }
        // Only args[0] selects the command, and only -con reads a second argument.
        switch (args[0]) {
            case "-register": {
                handleRegisterInput();
            }
            break;
            case "-login": {
                handleLoginInput();
            }
            break;
            case "-l":
            case "-list": {
                // loginUser logs in with the saved Const.username and Const.password, so -login
                // must have succeeded earlier.
                if (!loginUser()) {
                    System.err.println("登录失败，请先使用-login进行登录");
                    return;
                }
                List<Location> list = HttpService.getLocations();
                if (list == null) {
                    System.err.println("获取节点错误");
                    return;
                }
                // Row 0 is the header, followed by one row per location holding its id as text and
                // its name.
                List<List<String>> table = new ArrayList<>();
                table.add(Arrays.asList("id", "名称"));
                for (Location location : list) {
                    table.add(Arrays.asList(String.valueOf(location.getLocationId()), location.getLocationName()));
                }
                // 打印节点表格，体验节点高亮显示
                for (List<String> row : table) {
                    for (String cell : row) {
                        // The check runs on every cell, header and ids included. A match is
                        // wrapped in ANSI cyan and then reset.
                        if (cell.contains("体验")) {
                            System.out.print("\u001B[0;36m" + cell + "\u001B[0m");
                        } else {
                            System.out.print(cell);
                        }
                        System.out.print("\t");
                    }
                    System.out.println();
                }
            }
            break;
            case "-con":
            case "-connect": {
                if (args.length != 2) {
                    System.err.println("-con使用方法：-con [location_id]");
                    return;
                }
                // Integer.parseInt throws for input such as "abc" or "3.5", and the catch then
                // returns, so -1 is never used for the lookup.
                int locationId = -1;
                try {
                    locationId = Integer.parseInt(args[1]);
                } catch (Exception e) {
                    System.err.println("参数错误：" + args[1]);
                    return;
                }
                if (!loginUser()) {
                    System.err.println("登录失败，请先使用-login进行登录");
                    return;
                }
                List<Location> list = HttpService.getLocations();
                if (list == null) {
                    System.err.println("获取节点错误");
                    return;
                }
                // The id is found by a linear search. The first location with a matching id is
                // handled and the method returns; if none matches, the not-found message below is
                // printed.
                for (Location location : list) {
                    if (location.getLocationId() == locationId) {
                        // Logs in again with the stored credentials so that Const.user is current
                        // before the VPN info is requested for the location.
                        Const.user = HttpService.login(Const.user.getUsername(), Const.user.getPassword());
                        Object[] errnoAndVpnInfo = HttpService.getVpnInfoNew(locationId);
                        // errnoAndVpnInfo[0] is a status code. On status 0, errnoAndVpnInfo[1] is
                        // cast to String for location types 1 to 3.
                        switch ((int) errnoAndVpnInfo[0]) {

                            case 0:
                                try {
                                    // Location type 0 does nothing on success. Types 1 to 3 start
                                    // the core with the VPN info string. Any other type only
                                    // prints an error.
                                    switch (location.getLocationType()) {
                                        case 0:
                                            break;
                                        case 1:
                                        case 2:
                                        case 3: {
                                            // The second argument is the negation of Const.pac, so
                                            // it is true exactly when Const.pac is false.
                                            Call.start((String) errnoAndVpnInfo[1], !Const.pac);
                                            break;
                                        }
                                        default: {
                                            System.err.println("未知节点");
                                            break;
                                        }
                                    }
                                } catch (ClassCastException e) {
                                    Const.currentLocation = new Location(0, 0, "未选择");
                                    DataUtil.save();
                                }
                                break;
                            case 1: {
                                System.err.println("未登录");
                                break;
                            }
                            case 2: {
                                System.err.println("VIP已到期，使用-pay升级VIP");
                                break;
                            }
                            case 3: {
                                System.err.println("暂时无法连接该节点，试试其他节点");
                                break;
                            }
                            case 4:
                                System.err.println("这是Vip线路，使用-pay升级VIP");
                                break;
                            default: {
                                System.err.println("无法连接至服务器");
                                break;
                            }
                        }
                        return;
                    }
                }
                System.err.println("未找到id为" + locationId + "的节点");
            }
            break;
            case "-discon":
            case "-disconnect": {
                // No login or server reply is needed, so this also runs after the
                // unreachable-server branch above.
                Call.stop();
                System.out.println("已断开连接");
                break;
            }
            case "-pay": {
                if (!loginUser()) {
                    System.out.println("登录失败，请先使用-login进行登录");
                    return;
                }
                PayType[] payTypes = HttpService.getPayTypes();
                if (payTypes == null) {
                    System.err.println("无法连接至服务器");
                    return;
                }
                System.out.println("菜单\t价格\t时长");
                // One row per plan: its selection number, its price in yuan and its duration, in
                // the order of the three header columns.
                for (PayType payType : payTypes) {
                    System.out.println(payType.getPayType() + "\t" + payType.getPrice() + "元\t" + payType.getTime());
                }
                System.out.println("请选择");
                handlePayInput(payTypes);
            }
            break;
            case "-update":
                // Any update was already handled before the switch. Without a "force" key the
                // version is reported as current; if the user declined an optional update, nothing
                // more is printed.
                if (!j.containsKey("force")) System.out.println("已是最新版本");
                break;
            case "-h":
            case "-help": {
                showHelp();
            }
            break;
            default: {
                System.out.println("未知参数：" + args[0] + "\n使用-help获取帮助");
            }
            break;
        }
    }

    /**
     * Registration takes two requests. The first sends only the email with getCode=1; the second
     * sends username, password, email and the emailed code. Failing a format check restarts every
     * prompt from the username through recursion.
     */
    private static void handleRegisterInput() {
        System.out.println("请输入用户名");
        String name = input.nextLine();
        System.out.println("密码");
        String pass = input.nextLine();
        if (!Utils.check(name, pass)) {
            System.err.println("用户名或密码格式错误");
            handleRegisterInput();
            return;
        }
        System.out.println("再次输入密码");
        String pass1 = input.nextLine();
        if (!pass.equals(pass1)) {
            System.err.println("密码不一致");
            handleRegisterInput();
            return;
        }
        System.out.println("请输入邮箱");
        String email = input.nextLine();
        if (!Utils.isEmail(email)) {
            System.err.println("邮箱格式错误，现只支持通用邮箱");
            handleRegisterInput();
            return;
        }
        // This is set only when the first reply has status 4, meaning a code was mailed. Every
        // other outcome of the first request ends the method.
        boolean codeSent = false;
        {
            Map<String, String> map = new HashMap<>();
            map.put("email", email);
            map.put("getCode", "1");
            User u = HttpService.register(map);

            if (u == null) {
                System.err.println("无法连接至服务器");
            } else if (!Utils.string(u.getUsername()).isEmpty()) {
                // The typed name and password are kept for later automatic logins, not the values
                // returned by the server.
                Const.username = name;
                Const.password = pass;
                Const.autoLogin = true;
                Const.user = u;
                DataUtil.save();
                System.out.println("已保存用户信息");
                return;
            } else {
                switch (u.getUserId()) {
                    case 1:
                        System.err.println("数据格式有误");
                        break;
                    case 2:
                        System.err.println("此用户名已注册");
                        break;
                    case 3:
                        System.err.println("此邮箱已注册");
                        break;
                    case 4:
                        codeSent = true;
                        break;
                    case 5:
                        System.err.println("验证码错误");
                        break;
                    default:
                        System.err.println("无法解析返回数据");
                        break;
                }
            }
        }
        if (!codeSent) {
            return;
        }
        System.out.println("已发送验证码到邮箱!");
        System.out.println("请输入验证码");
        String c = input.nextLine();
        Map<String, String> map = new HashMap<>();
        map.put("username", name);
        map.put("password", pass);
        map.put("email", email);
        map.put("code", c);
        // Const.user is overwritten by this reply even when registration fails, and may become
        // null.
        Const.user = HttpService.register(map);
        if (Const.user == null) {
            System.err.println("无法连接至服务器");
        } else if (!Utils.string(Const.user.getUsername()).isEmpty()) {
            Const.username = name;
            Const.password = pass;
            Const.autoLogin = true;
            DataUtil.save();
            System.out.println("已保存用户信息");
        } else {
            switch (Const.user.getUserId()) {
                // Status 0 with an empty username prints nothing.
                case 0:
                    break;
                case 1:
                    System.err.println("数据格式有误");
                    break;
                case 2:
                    System.err.println("此用户名已注册");
                    break;
                case 3:
                    System.err.println("此邮箱已注册");
                    break;
                case 4:
                    System.err.println("需要验证码");
                    break;
                case 5:
                    System.err.println("验证码错误");
                    break;
                default:
                    System.err.println("无法解析返回数据");
                    break;
            }
        }
    }

    /**
     * Validates the input with Utils.check before sending, and re-prompts recursively on failure.
     * Credentials are saved only when the reply carries a username.
     */
    private static void handleLoginInput() {
        System.out.println("请输入用户名或邮箱");
        String name = input.nextLine();
        System.out.println("密码");
        String pass = input.nextLine();
        if (!Utils.check(name, pass)) {
            System.err.println("用户名或密码格式错误");
            handleLoginInput();
            return;
        }
        Const.user = HttpService.login(name, pass);
        if (Const.user == null) {
            System.err.println("无法连接至服务器");
        } else if (!Utils.string(Const.user.getUsername()).isEmpty()) {
            // The saved name is whatever was typed, which may be an email; loginUser later sends
            // it back unchanged.
            Const.username = name;
            Const.password = pass;
            Const.autoLogin = true;
            DataUtil.save();
            System.out.println("已保存用户信息");
        } else {
            // Status 1 reports a format error; every other status is reported as a wrong username
            // or password.
            if (Const.user.getUserId() == 1) {
                System.err.println("用户名或密码格式错误");
            } else {
                System.err.println("用户名或密码错误");
            }
        }
    }

    /**
     * One Scanner is shared by all prompts, because a second Scanner on System.in could buffer
     * input that the first one needs.
     */
    static Scanner input = new Scanner(System.in);

    private static void handlePayInput(PayType[] payTypes) {
        // nextInt leaves the line terminator unread, which is why two nextLine calls follow
        // further down.
        int s = input.nextInt();
        PayType payType = null;
        // The choice is matched against each plan's getPayType value, not against its array index.
        // Typing 3 picks the plan whose number is 3, wherever it sits in the array.
        for (PayType p : payTypes) {
            if (p.getPayType() == s) {
                payType = p;
                break;
            }
        }
        if (payType == null) {
            System.out.println("请重新选择");
            // An unknown number asks again recursively. Each retry reads another integer.
            handlePayInput(payTypes);
            return;
        }
        System.out.println("请用支付宝支付");
        System.out.println("等待二维码中...");
        String[] orderIdAndLink = HttpService.pay(s);
        if (orderIdAndLink == null) {
            System.err.println("无法连接至服务器");
            return;
        }
        // orderIdAndLink[1] is the payment link, shown both as a QR code and as text.
        // orderIdAndLink[0] is the order id passed to query below.
        ConsoleQRcode.printQRcode(orderIdAndLink[1]);
        System.out.println("订单链接：\n" + orderIdAndLink[1]);
        System.out.println("按下回车检查订单");
        // The first call consumes the rest of the line left by nextInt. The second waits for the
        // user to press Enter.
        input.nextLine();
        input.nextLine();
        Object[] errnoAndPaid = HttpService.query(orderIdAndLink[0]);
        // errnoAndPaid[0] is a status code. errnoAndPaid[1] is read as a boolean only when the
        // status is 0.
        switch ((int) errnoAndPaid[0]) {
            case 0: {
                // A false value means the order exists but has not been paid yet.
                if ((boolean) errnoAndPaid[1]) {
                    System.out.println("支付成功");
                } else {
                    System.err.println("未支付！如后来支付会在下次登录时检查订单，注意查收");
                }
            }
            break;
            case 1:
                System.err.println("未登录！");
                break;
            case 2:
                System.err.println("订单号错误!");
                break;
            default:
                System.err.println("无法连接至服务器!");
                break;
        }
    }

    /**
     * Uses the saved credentials. Only a reply that carries a username counts as logged in, and
     * Const.user is overwritten either way.
     */
    private static boolean loginUser() {
        // The assignment runs before the null check, so Const.user always receives the login
        // reply, even a null one.
        if ((Const.user = HttpService.login(Const.username, Const.password)) != null && !Utils.string(Const.user.getUsername()).isEmpty()) {
            // Date(long) reads getVip as milliseconds since the epoch. The pattern prints year,
            // month, day, hour, minute and second.
            System.out.println("登录到：" + Const.user.getUsername() + ",VIP到期日期：" + new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒").format(new Date(Const.user.getVip())));
            return true;
        }
        return false;
    }

    private static void showHelp() {
        // The help text asks the user to keep local ports 10808 (SOCKS) and 10809 (HTTP) free, and
        // notes the proxy may need to be set by hand.
        System.out.println("参数：\n" +
                "-update : 检查更新\n" +
                "-register : 注册\n" +
                "-login : 登录\n" +
                "-l/-list : 显示可用节点\n" +
                "-con/-connect [location_id]: 连接节点\n" +
                "-discon/-disconnect : 断开连接\n" +
                "-h/-help : 显示此帮助\n" +
                "\n" +
                "注意：请保证localhost下10808和10809端口空闲，软件将使用10808作为socks代理端口，10809作为http端口，可能需要手动设置代理");
    }
}
