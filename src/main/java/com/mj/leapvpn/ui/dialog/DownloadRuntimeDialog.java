/*
 * Modeless progress dialog for the runtime download: it only builds a 0 to 100 bar, and the caller
 * sets the value and calls close when done.
 */
package com.mj.leapvpn.ui.dialog;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * 下载运行库时显示的进度，由 Call 填写。
 */
public class DownloadRuntimeDialog extends BaseDialog {
    public JProgressBar progressBar = new JProgressBar(0, 100);

    public DownloadRuntimeDialog(Window owner) {
        super(owner, "下载运行库", 320, 120);
        add(new JLabel("正在下载运行库，请稍后..."));
        progressBar.setStringPainted(true);
        progressBar.setPreferredSize(new Dimension(260, 24));
        add(progressBar);
        setVisible(true);
    }

    public void close() {
        dispose();
    }
}
