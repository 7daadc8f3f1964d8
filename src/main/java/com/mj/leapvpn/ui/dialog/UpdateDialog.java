/*
 * Ownerless dialog that downloads the update on a background thread started in the constructor,
 * drives the bar from HttpUtils.update's progress callback, and reports success or failure in the
 * message line.
 */
package com.mj.leapvpn.ui.dialog;

import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.util.HttpUtils;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * 用户同意更新后下载新版本，完成后提示重新启动。
 */
public class UpdateDialog extends BaseDialog {
    public JProgressBar progressBar = new JProgressBar(0, 100);

    public UpdateDialog(JSONObject json) {
        super(null, "更新", 320, 200);
        add(new JLabel("正在更新到 " + json.getString("version")));
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(260, 24));
        add(progressBar);
        add(errorMessage);
        setVisible(true);
        new Thread(() -> {
            // Percent from bytes, computed in double so the division does not truncate to 0; e.g.
            // offset 512 of length 2048 gives 25.
            boolean success = HttpUtils.update((offset, length) -> progressBar.setValue((int) ((double) offset / length * 100)));
            if (success) {
                showMessage("更新完成，请重新启动程序");
            } else {
                showErrorMessage("更新失败，请重新启动程序");
            }
        }).start();
    }
}
