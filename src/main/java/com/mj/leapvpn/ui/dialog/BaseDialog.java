/*
 * Base for the app's dialogs. The constructor sets size, icon, a centred flow layout and
 * placement, and the helpers create fields and buttons of one size and add them in call order, so
 * subclasses build their forms top to bottom by calling them. errorMessage is not added here; each
 * subclass adds it where the message should appear, and showErrorMessage and showMessage switch
 * its colour between red and blue.
 */
package com.mj.leapvpn.ui.dialog;

import com.mj.components.Colors;
import com.mj.components.MJButton;
import com.mj.components.MJPasswordField;
import com.mj.components.MJTextField;
import com.mj.leapvpn.Const;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * 对话框的共同样式（同 LoginFrame）：居中的流式布局、统一大小的输入框和按钮、红色的错误信息。
 */
class BaseDialog extends JDialog {
    final JLabel errorMessage = new JLabel();

    BaseDialog(Window owner, String title, int width, int height) {
        super(owner, title);
        setSize(width, height);
        setResizable(false);
        setIconImage(Const.icon.getImage());
        setLayout(new FlowLayout(FlowLayout.CENTER, 10, 8));
        // Called after setSize so centring uses the final size; a null owner centres the dialog on
        // the screen.
        setLocationRelativeTo(owner);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        errorMessage.setForeground(Colors.RED);
        // Sized 50 pixels narrower than the dialog; e.g. width 320 gives a 270-pixel line.
        errorMessage.setPreferredSize(new Dimension(width - 50, 30));
    }

    MJTextField textField(String placeholder) {
        MJTextField field = new MJTextField();
        field.setPlaceholder(placeholder);
        field.setPreferredSize(new Dimension(250, 36));
        add(field);
        return field;
    }

    MJPasswordField passwordField(String placeholder) {
        MJPasswordField field = new MJPasswordField();
        field.setPlaceholder(placeholder);
        field.setPreferredSize(new Dimension(250, 36));
        add(field);
        return field;
    }

    /**
     * 点击后在新线程里执行，执行期间按钮不可用。
     */
    MJButton button(String text, Runnable action) {
        MJButton button = new MJButton(text, Colors.MAIN_COLOR, Colors.MAIN_COLOR_DARKER, Colors.MAIN_COLOR_DARKER);
        button.setPreferredSize(new Dimension(250, 36));
        // The action runs off the event thread so network calls do not freeze the dialog, and
        // disabling the button first stops a second click from starting another request.
        button.addActionListener(e -> {
            button.setEnabled(false);
            new Thread(() -> {
                try {
                    action.run();
                } finally {
                    // finally re-enables the button even when the action throws.
                    button.setEnabled(true);
                }
            }).start();
        });
        add(button);
        return button;
    }

    void showErrorMessage(String message) {
        // The colour is reset each time because showMessage changes it.
        errorMessage.setForeground(Colors.RED);
        errorMessage.setText(message);
    }

    void showMessage(String message) {
        errorMessage.setForeground(Colors.MAIN_COLOR_DARKER);
        errorMessage.setText(message);
    }
}
