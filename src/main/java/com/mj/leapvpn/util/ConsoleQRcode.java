/*
 * Encodes text as a QR code with ZXing and prints it to standard output as rows of coloured
 * spaces, one terminal line per row of modules.
 */
package com.mj.leapvpn.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

public class ConsoleQRcode {
    /**
     * 在终端画出二维码：每个模块两个字符宽，以 ANSI 背景色画黑白两色，与终端配色无关。
     */
    public static void printQRcode(String text) {
        try {
            // Width and height 0 let the writer return the matrix at its natural size, one bit per
            // module, with a quiet margin two modules wide.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 2));
            StringBuilder sb = new StringBuilder();
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Two spaces per module offset the tall shape of a terminal cell, so the
                    // printed code comes out roughly square.
                    sb.append(matrix.get(x, y) ? "\u001B[40m  " : "\u001B[47m  ");
                }
                // Attributes are reset before the newline so that the last background colour does
                // not fill the rest of the line.
                sb.append("\u001B[0m\n");
            }
            System.out.print(sb);
        } catch (WriterException e) {
            // On an encoding error nothing is printed except the stack trace.
            e.printStackTrace();
        }
    }
}
