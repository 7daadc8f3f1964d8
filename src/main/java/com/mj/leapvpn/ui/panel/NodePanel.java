/*
 * Lists the locations of one type, fetched through `HttpService.getLocations(type)`. The fetch
 * runs on the calling thread and, once it has succeeded, is never repeated. Like the location tab,
 * a click stores the chosen location as `Const.currentLocation` and saves it. If a connection is
 * open, it is closed first through `MainPanel.vpnChanged`.
 */
package com.mj.leapvpn.ui.panel;

import com.mj.leapvpn.Const;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.LocationListCellRenderer;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.ImageUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class NodePanel extends JPanel {
    public JList<Location> locationList;
    public DefaultListModel defaultListModel;
    public JScrollPane scrollPane;
    public boolean loadSuccessfully;
    public String type;

    public NodePanel(String type) {
        this.type = type;
        setLayout(new FlowLayout());
        locationList = new JList<Location>();
        scrollPane = new JScrollPane(locationList);
        scrollPane.setPreferredSize(new Dimension(400, 400));
        add(scrollPane);
        reload();
    }

    public void reload() {
        // After one successful load, later calls do nothing, so the list stays fixed for the
        // panel's lifetime. After a failed load the flag stays false and the next call tries
        // again.
        if (loadSuccessfully) return;
        defaultListModel = new DefaultListModel();
        defaultListModel.clear();
        List<Location> locations = HttpService.getLocations(this.type);
        int i;
        if (locations != null) {
            for (i = 0; i < locations.size(); i++)
                defaultListModel.addElement(locations.get(i));
            locationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            locationList.setModel(defaultListModel);
            locationList.setCellRenderer(new LocationListCellRenderer(ImageUtils.getFlagsFromLocation(locations)));
            loadSuccessfully = true;
            // This listener is added only once, because every later call returns at the flag check
            // above.
            locationList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (locationList.getSelectedIndex() == -1) return;
                    if (Const.connected) MainPanel.vpnChanged();
                    // Reads from the fetched list rather than the model; both hold the same
                    // elements in the same order.
                    Const.currentLocation = locations.get(locationList.getSelectedIndex());
                    DataUtil.save();
                }
            });
        } else JOptionPane.showMessageDialog(null, "无法获取节点", "错误", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Selects the first entry whose `toString` equals `item`; no match leaves the selection
     * unchanged.
     */
    public void setSelect(String item) {
        for (int i = 0; i < locationList.getModel().getSize(); i++) {
            if (locationList.getModel().getElementAt(i).toString().equals(item)) {
                locationList.setSelectedIndex(i);
                break;
            }
        }
    }
}
