/*
 * Short prompt with a message and two buttons: buying closes this dialog and opens ChooseVipDialog
 * on the same owner, and cancelling just closes it.
 */
package com.mj.leapvpn.ui.dialog;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JLabel;

/**
 * Vip到期、Vip线路或今日已签到时提示，并提供购买Vip。
 */
public class VipOvertimeDialog extends BaseDialog {
    public VipOvertimeDialog(Window owner) {
        // Default title and message for the expired-VIP case.
        this(owner, "Vip已到期", "您的Vip已到期，是否购买Vip？");
    }

    public VipOvertimeDialog(Window owner, String title, String message) {
        super(owner, title, 320, 170);
        JLabel label = new JLabel(message, JLabel.CENTER);
        label.setPreferredSize(new Dimension(300, 40));
        add(label);
        button("购买Vip", () -> {
            // Runs on the button's background thread, so ChooseVipDialog's plan request does not
            // block the event thread.
            dispose();
            new ChooseVipDialog(owner);
        });
        button("取消", this::dispose);
        setVisible(true);
    }
}
