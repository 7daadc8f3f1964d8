/*
 * Wraps HttpURLConnection for every call the program makes to its server. open applies the
 * timeouts from Const; request sends a GET or a form POST and gives the body only for status 200;
 * download streams a response into a file while reporting progress; update uses download to
 * replace the program's jar. A CookieManager installed when the class loads holds the session
 * cookies, so a login made through request is carried by every later connection in the process.
 * Failures come back as null or false rather than as exceptions.
 */
package com.mj.leapvpn.util;

import com.mj.leapvpn.Const;
import com.mj.leapvpn.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * HTTP 工具。登录打开的会话以 Cookie 保存，之后的请求都会带上。
 */
public class HttpUtils {
    static {
        // The handler is process-wide and applies to every connection opened after this class is
        // loaded; a null store means an in-memory store, so cookies are gone when the program
        // exits.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    /**
     * Called after each chunk is written, with the bytes written so far and the total, which is -1
     * when the server sends no Content-Length.
     */
    public interface OnDownloadProgress {
        void onProgress(long offset, long length);
    }

    /**
     * Nothing goes out yet; the request is sent by the first call that needs the server, such as
     * getOutputStream or getResponseCode.
     */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(Const.connectTimeout);
        connection.setReadTimeout(Const.socketTimeout);
        return connection;
    }

    /**
     * GET 请求，返回正文；无法连接或状态码不是 200 时返回 null。
     */
    public static String quickGet(String url) {
        return request(url, null);
    }

    /**
     * body 不为 null 时以 POST 表单发送。
     */
    public static String request(String url, String body) {
        try {
            HttpURLConnection connection = open(url);
            if (body != null) {
                // Method and doOutput must be set before getOutputStream is called; the body is
                // written exactly as given, so it must already be form-encoded.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any other status is treated like a network error, so a caller cannot tell a 404 from
            // a lost connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // The whole body is read into memory and decoded as UTF-8 whatever charset the
                // response declares.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean download(String url, String path, OnDownloadProgress onDownloadProgress) {
        try {
            HttpURLConnection connection = open(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // -1 when the response has no Content-Length; it is passed on unchanged to the
            // progress callback.
            long length = connection.getContentLengthLong();
            long offset = 0;
            // The file at path is created or truncated first; if the transfer fails partway the
            // partial file is left for the caller to remove.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    offset += read;
                    if (onDownloadProgress != null) {
                        // Called once per read, so a 20000-byte body read in full 8192-byte chunks
                        // reports 8192, 16384 and then 20000.
                        onDownloadProgress.onProgress(offset, length);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 下载服务器提供的新版本，替换正在运行的 jar，下次启动即为新版本。
     * 不是从 jar 启动时（开发环境）放到工作目录的 leapvpn.jar。
     */
    public static boolean update(OnDownloadProgress onDownloadProgress) {
        try {
            // The code source is the jar file when running from a jar and a classes directory
            // otherwise, which isFile below tells apart.
            File own = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File target = own.isFile() ? own : new File(System.getProperty("user.dir"), "leapvpn.jar");
            // The download goes to a sibling ".download" file so that the jar is replaced only
            // after the whole new file has arrived.
            File temp = new File(target.getPath() + ".download");
            // The current version is sent so the server can decide what to send; the response body
            // is written as the new jar.
            if (!download(Const.serverAddr + "update?version=" + Const.version, temp.getPath(), onDownloadProgress)) {
                // Removes whatever part of the file was written before the failure.
                temp.delete();
                return false;
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("更新完成，请重新启动");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
