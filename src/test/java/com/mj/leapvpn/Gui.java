/*
 * Test helpers that drive the Swing windows from the test thread: start brings up the server and
 * waits for the address lookup, waitUntil polls a condition, find walks a component tree, window
 * and dismiss wait for a dialog or message box, and closeWindows tears down what a test left open.
 * Anything that disposes windows goes through EventQueue, and waits are bounded by waitUntil's
 * 15-second deadline.
 */
package com.mj.leapvpn;

import com.mj.leapvpn.call.Call;
import com.mj.leapvpn.ui.panel.MainPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** Finding, clicking and closing what the windows show, for the tests under Xvfb. */
public class Gui {
    /** The stand-in server started and the program's address lookup done. */
    public static void start() throws Exception {
        // The server is started only once; later calls reuse it.
        StandIn.server();
        // Blocks until the program sets Const.ipGot, failing with AssertionError after 15 seconds.
        waitUntil(() -> Const.ipGot);
    }

    /** No thread that the program started (they are named Thread-n) is running. */
    public static boolean idle() {
        // Threads that carry names of their own, such as main or the AWT event thread, do not
        // count.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-"));
    }

    /**
     * Closes every window and message box, and ends a core left running, until the program's threads that wait on them,
     * and what they open next, have ended. The windows are closed on the event thread: a thread of the program that
     * closes one of them at the same time would otherwise wait forever.
     */
    public static void closeWindows() throws Exception {
        Runnable dispose = () -> Arrays.stream(Window.getWindows()).forEach(Window::dispose);
        waitUntil(() -> {
            // Interrupting the waiting thread and stopping a running core lets threads blocked on
            // them finish, so idle can become true.
            if (MainPanel.waitThread != null) MainPanel.waitThread.interrupt();
            if (Call.executor.process != null) Call.stop();
            // invokeLater keeps the polling thread from blocking on the event thread, and it is
            // repeated each round because a thread may open a new window after earlier ones
            // closed.
            EventQueue.invokeLater(dispose);
            return idle();
        });
        // The last dispose waits for the event thread, so every window is gone when this returns.
        EventQueue.invokeAndWait(dispose);
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is only checked after a failed check, so a condition that is already true
        // returns at once.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    public static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            // With text null the first component of the type matches; otherwise only a button
            // whose text equals text exactly.
            if (type.isInstance(c) && (text == null || c instanceof AbstractButton b && b.getText().equals(text))) return type.cast(c);
            // The search is depth first: a container's children are searched before its later
            // siblings.
            if (c instanceof Container child) {
                T found = find(child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(Container root, String text) {
        // Throws NullPointerException when no such button exists; doClick runs the action
        // listeners on the calling thread.
        find(root, AbstractButton.class, text).doClick();
    }

    /** The showing window with this title. */
    public static Window window(String title) throws InterruptedException {
        // Only showing JDialogs count, not frames; the list is scanned again after the wait to
        // pick the first match.
        waitUntil(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog d && d.getTitle().equals(title)));
        return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog d && d.getTitle().equals(title)).findFirst().orElseThrow();
    }

    /**
     * Waits for a message box (JOptionPane) to wait for its answer, closes it and gives its text. Closed before its modal
     * loop has begun, it would leave the thread that opened it waiting forever.
     */
    public static String dismiss() throws InterruptedException {
        JOptionPane[] pane = new JOptionPane[1];
        // pane[0] lets the lambda pass out the pane it found; the second test waits until some
        // thread is inside WaitDispatchSupport.enter, the secondary event loop of a modal dialog,
        // which shows the box has started waiting.
        waitUntil(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && (pane[0] = find((Container) w, JOptionPane.class, null)) != null)
                && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(e -> e.getClassName().equals("java.awt.WaitDispatchSupport") && e.getMethodName().equals("enter")));
        // The message object is turned into text; a null message gives "null".
        String message = String.valueOf(pane[0].getMessage());
        ((Window) pane[0].getTopLevelAncestor()).dispose();
        return message;
    }
}
