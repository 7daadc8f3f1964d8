/*
 * Shows the location list in a scroll pane and keeps `Const.currentLocation` in step with the
 * user's choice. `reload` fetches the locations from `HttpService` on a background thread and
 * builds a new list model. It then starts one extra thread per location to measure how long a
 * connection to that location takes. A click stores the picked location and saves it with
 * `DataUtil`, closing any open connection first through `MainPanel.vpnChanged`. `setSelect`
 * selects an entry by its display text.
 */
package com.mj.leapvpn.ui.panel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mj.leapvpn.Const;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.service.HttpService;
import com.mj.leapvpn.ui.LocationListCellRenderer;
import com.mj.leapvpn.util.DataUtil;
import com.mj.leapvpn.util.ImageUtils;
import com.mj.leapvpn.util.ServerUtil;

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

public class LocationPanel extends JPanel {
    public static LocationPanel instance;
    public JList<Location> locationList;
    public DefaultListModel<Location> defaultListModel;
    public JScrollPane scrollPane;
    /**
     * Becomes true after the first successful load and stays true, so later reloads skip adding
     * another click listener.
     */
    public boolean loadSuccessfully;

    public LocationPanel() {
        setLayout(new FlowLayout());
        locationList = new JList<Location>();
        scrollPane = new JScrollPane(locationList);
        scrollPane.setPreferredSize(new Dimension(400, 400));
        add(scrollPane);
        // `reload` returns at once and the list stays empty until the background fetch finishes.
        reload();
    }

    /**
     * Every call builds a fresh model, so data from a previous load is replaced as a whole, never
     * merged.
     */
    public void reload() {
        new Thread(() -> {
            DefaultListModel<Location> model = new DefaultListModel<Location>();
            model.clear();
            List<Location> locations = HttpService.getLocations();
            int i;
            int selectIndex = -1; //选择框的列表的原生索引
            if (locations != null) {
                for (i = 0; i < locations.size(); i++) {
                    Location location = locations.get(i);
                    model.addElement(location);
                    // Matching is by id, not by object identity, so a freshly fetched copy of the
                    // saved location is still found; with no saved location, `selectIndex` stays
                    // -1.
                    if (Const.currentLocation != null && location.getLocationId() == Const.currentLocation.getLocationId())
                        selectIndex = i;
                    // The lambda below needs an effectively final copy of the loop index.
                    int finalI = i;
                    new Thread(() -> {
                        // `locationDetails` must be JSON with "url" and "port" keys; the probe's
                        // time is the wall-clock span around `isReachable`, with 8000 passed as
                        // its timeout.
                        JSONObject pingInfo = JSON.parseObject(location.getLocationDetails());
                        long start = System.currentTimeMillis();
                        boolean reachable = ServerUtil.isReachable(pingInfo.getString("url"), pingInfo.getInteger("port"), 8000);
                        long time = System.currentTimeMillis()-start;
                        // An unreachable location is marked with -1 rather than a time.
                        if (!reachable) time = -1;
                        location.setTcPing(time);
                        // Putting the same object back at its own index makes the model notify the
                        // list, so the cell is repainted with the new value. The index is still
                        // valid because this model is only ever appended to.
                        model.setElementAt(location, finalI);
                    }).start();
                }
                locationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // The field changes together with the list, so a click during a reload and a probe of
                // an earlier one each use the model that they belong to.
                locationList.setModel(defaultListModel = model);
                if (selectIndex != -1) locationList.setSelectedIndex(selectIndex);
                // The renderer gets the flags built from the same list, in the same order as the
                // model.
                locationList.setCellRenderer(new LocationListCellRenderer(ImageUtils.getFlagsFromLocation(locations)));
                // If a connection is up, it is closed before the selection changes, so the next
                // connect uses the new location. The listener is added by the first load only.
                if (!loadSuccessfully) locationList.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (locationList.getSelectedIndex() == -1) return;
                        if (Const.connected) MainPanel.vpnChanged();
                        Const.currentLocation = defaultListModel.get(locationList.getSelectedIndex());
                        DataUtil.save();
                    }
                });
                loadSuccessfully = true;
            } else JOptionPane.showMessageDialog(null, "无法获取节点", "错误", JOptionPane.ERROR_MESSAGE);
        }).start();
    }

    /**
     * Compares each entry's `toString` with `item`; the first match wins, and no match leaves the
     * selection unchanged.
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
