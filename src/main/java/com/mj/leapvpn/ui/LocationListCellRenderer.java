/*
 * Renders each Location row on the default label, keeping the superclass selection colours, then
 * replaces the text with name and latency and sets the flag icon looked up by location id.
 */
package com.mj.leapvpn.ui;

import com.mj.leapvpn.model.Location;

import java.awt.Component;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * 节点列表的一行：旗帜、名称和延迟。
 */
public class LocationListCellRenderer extends DefaultListCellRenderer {
    private final Map<Integer, ImageIcon> flags;

    public LocationListCellRenderer(Map<Integer, ImageIcon> flags) {
        this.flags = flags;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Every list item must be a Location, or this cast throws ClassCastException.
        Location location = (Location) value;
        String ping = location.getTcPing() == -1 ? "不可达" : location.getTcPing() + "ms";
        label.setText(location.getLocationName() + "    " + ping);
        // An id with no flag gives a null icon, so the row shows text only.
        label.setIcon(flags.get(location.getLocationId()));
        return label;
    }
}
