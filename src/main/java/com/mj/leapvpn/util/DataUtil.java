/*
 * Persists the application's settings, held in static fields of Const, to a data.json file in the
 * working directory and reads them back. save builds a flat JSON object of string values and hands
 * it to saveDataToFile, which overwrites the file. load reads the text through loadDatafromFile
 * and copies each key that is present back into Const, leaving fields whose key is absent
 * unchanged.
 */
package com.mj.leapvpn.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.mj.leapvpn.Const;
import com.mj.leapvpn.model.Location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 本地数据操作类
 *
 */
public class DataUtil {

    /**
     * Every value is stored as a string: booleans via String.valueOf, and the location as its own
     * JSON text, so it sits nested as a string, e.g. "currentLocation":"{...}".
     */
    public static void save() {
        JSONObject json = new JSONObject();
        json.put("currentLocation", JSON.toJSONString(Const.currentLocation));
        json.put("autoStart", String.valueOf(Const.autoStart));
        json.put("autoConnect", String.valueOf(Const.autoConnect));
        json.put("pac", String.valueOf(Const.pac));
        json.put("autoLogin", String.valueOf(Const.autoLogin));
        if (Const.user != null) {
            json.put("username", Const.user.getUsername());
            // The password is written only when autoLogin is true and a user is set; otherwise the
            // file carries just the username.
            if (Const.autoLogin) {
                json.put("password", String.valueOf(Const.user.getPassword()));
            }
        }
        if (Const.neverShowMessageDialog != null) {
            json.put("neverShowMessageDialog", Const.neverShowMessageDialog);
        }

        // The path depends on user.dir, so save and load only meet at the same file when both run
        // with the same working directory.
        saveDataToFile(System.getProperty("user.dir") + "/data.json", json.toString());
    }

    public static void load() {
        String dataJson = loadDatafromFile(System.getProperty("user.dir") + "/data.json");
        // A missing file, a directory or blank content leaves every Const field at its current
        // value.
        if (dataJson == null || dataJson.isBlank()) {
            return;
        }
        JSONObject json = JSONObject.parseObject(dataJson);
        // The location was saved as a JSON string, so it is read with getString and parsed a
        // second time into a Location.
        if (json.getString("currentLocation") != null) {
            Const.currentLocation = JSON.parseObject(json.getString("currentLocation"), new TypeReference<Location>() {
            });
        }
        if (json.getString("autoStart") != null) {
            // The booleans come back from the string forms written by save, e.g. "true";
            // getBoolean does the conversion.
            Const.autoStart = json.getBoolean("autoStart");
        }
        if (json.getString("autoConnect") != null) {
            Const.autoConnect = json.getBoolean("autoConnect");
        }
        if (json.getString("pac") != null) {
            Const.pac = json.getBoolean("pac");
        }
        if (json.getString("autoLogin") != null) {
            Const.autoLogin = json.getBoolean("autoLogin");
        }
        // Restored into the separate Const.username and Const.password fields, not into
        // Const.user, which is what save reads from.
        if (json.getString("username") != null) {
            Const.username = json.getString("username");
        }
        if (json.getString("password") != null) {
            Const.password = json.getString("password");
        }
        if (json.getString("neverShowMessageDialog") != null) {
            Const.neverShowMessageDialog = json.getString("neverShowMessageDialog");
        }
    }

    /**
     * Creates the file if needed, restricts read permission, then writes content as UTF-8. Any
     * previous contents are replaced, because the stream is opened with append set to false.
     * IOExceptions are printed and swallowed, so callers get no failure signal.
     */
    public static void saveDataToFile(String fileName, String content) {
        BufferedWriter writer = null;
        File file = new File(fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Readable by its owner only, before anything is written: it holds the password while
        // auto-login is on.
        file.setReadable(false, false);
        // Clearing read for everyone first means only the owner's read bit is left set afterwards.
        file.setReadable(true, true);
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8"));
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally flushes the buffered text to the file.
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns null when the path is missing or is a directory. Otherwise it returns the file's
     * lines joined with their line breaks dropped; a JSON document stays parseable because its
     * newlines are only whitespace. On an IOException the stack trace is printed and the text read
     * up to that point is returned.
     */
    public static String loadDatafromFile(String path) {
        File configFile = new File(path);
        if (!configFile.exists() || (configFile.exists() && configFile.isDirectory())) {
            return null;
        }
        BufferedReader reader = null;
        String laststr = "";
        try {
            FileInputStream fileInputStream = new FileInputStream(path);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            reader = new BufferedReader(inputStreamReader);
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                laststr += tempString;
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return laststr;
    }
}
