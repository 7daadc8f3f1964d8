/*
 * Purchase dialog. On opening it fetches the plans and adds one button per plan; clicking one
 * calls pay, which stores the order id and shows the payment link as text and as a QR code, and
 * the check button calls query with that stored id. The plan request runs on the constructing
 * thread, while pay and query run on background threads from BaseDialog.button.
 */
package com.mj.leapvpn.ui.dialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mj.leapvpn.model.PayType;
import com.mj.leapvpn.service.HttpService;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * 选择套餐并支付：显示支付链接的二维码和文字，检查订单。
 */
public class ChooseVipDialog extends BaseDialog {
    public final JLabel qrCode = new JLabel();
    public final JTextField link = new JTextField();
    /**
     * Null until a plan is chosen; each later choice replaces it, so only the latest order is
     * checked.
     */
    public String orderId;

    public ChooseVipDialog(Window owner) {
        super(owner, "升级Vip", 360, 560);
        add(new JLabel("请选择套餐，用支付宝支付"));
        PayType[] payTypes = HttpService.getPayTypes();
        // With no connection the dialog still opens, just without plan buttons.
        if (payTypes == null) {
            showErrorMessage("无法连接至服务器");
        } else {
            for (PayType payType : payTypes) {
                // Each button captures its own payType, so the id sent matches the label.
                button(payType.getPrice() + "元  " + payType.getTime(), () -> pay(payType.getPayType()));
            }
        }
        qrCode.setPreferredSize(new Dimension(200, 200));
        add(qrCode);
        link.setEditable(false);
        link.setPreferredSize(new Dimension(300, 30));
        add(link);
        button("检查订单", this::query);
        add(errorMessage);
        setVisible(true);
    }

    private void pay(int payType) {
        String[] strings = HttpService.pay(payType);
        if (strings == null) {
            showErrorMessage("无法连接至服务器");
            return;
        }
        orderId = strings[0];
        link.setText(strings[1]);
        try {
            // Encodes the link as a 200x200 QR matrix and converts it to an image; an encoding
            // failure only prints the trace and leaves the previous icon.
            qrCode.setIcon(new ImageIcon(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(strings[1], BarcodeFormat.QR_CODE, 200, 200))));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        showMessage("支付后点击检查订单");
    }

    private void query() {
        if (orderId == null) {
            showErrorMessage("请先选择套餐");
            return;
        }
        Object[] objects = HttpService.query(orderId);
        // objects[0] is the code and objects[1] the paid flag, as built by HttpService.query; -1
        // falls to the default.
        switch ((int) objects[0]) {
            case 0 -> {
                if ((boolean) objects[1]) {
                    showMessage("支付成功");
                } else {
                    showErrorMessage("未支付！如后来支付会在下次登录时检查订单");
                }
            }
            case 1 -> showErrorMessage("未登录！");
            case 2 -> showErrorMessage("订单号错误!");
            default -> showErrorMessage("无法连接至服务器!");
        }
    }
}
