/*
 * Runs the main window of a desktop tool that lists boards found on the network in a sortable
 * table, and keeps the application settings shared by the other GUI classes. main reads stored
 * settings and command-line flags, then builds the window on the Swing event thread and connects
 * it to the FinderThread and BSFinderWorker singletons before loading and scanning for boards. All
 * preference access goes through one static Preferences handle that setPrefsNode moves to a child
 * node and back, so every reader or writer must return it to the root afterwards. Table rows are
 * addressed by model index, and view indexes from the sorter are converted first, because the
 * finder's board list is kept in model order.
 */
package com.prirelor.gui;

import com.prirelor.gui.renderer.BoardTableCellRenderer;
import com.prirelor.thread.FinderThread;
import com.prirelor.unit.Board;
import com.prirelor.utils.Constants;
import com.prirelor.utils.ResourceManager;
import com.prirelor.workers.BSFinderWorker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class BSFinder {

    /**
     * Shared by the other dialogs through static access; the same instance is used for every
     * localized string in this window.
     */
    public static ResourceManager resourceManager = ResourceManager.INSTANCE;
    /**
     * Moved between nodes by setPrefsNode; any code that points it at a child node must call
     * setPrefsNode(null) afterwards, or later reads and writes land in the wrong node.
     */
    public static Preferences prefs = Preferences.userRoot();
    /**
     * Index 0 holds the icon loaded from grled.png and index 1 the icon from gled.png; setStateLED
     * and getStateLED map off and on to these two instances.
     */
    private static ImageIcon[] arIcon = new ImageIcon[2];
    private static BSFinderWorker objWorker;
    private static Boolean bForceImageUpdate = false;
    private static Boolean bLogging = false;
    /**
     * Loaded from preferences in main and possibly forced true by the LBCAST argument; only
     * setIsLocalBroadcast writes it back to preferences.
     */
    private static Boolean bIsLocalBroadcast = false;
    private static Boolean bIsUpdTftp = false;
    /**
     * Persisted under "app_method" as the enum constant's name; main maps any unknown stored
     * string to locatorSnmp.
     */
    private static AppMethod appMethod = AppMethod.http;
    /**
     * Minimum level a message needs to be printed by log; set to 1 or 2 by the LOG1 or LOG2
     * argument.
     */
    private static int logLevel = 1;
    /**
     * Defaults used until main reads "upd_board" and "upd_LEDs"; setUpdateFreq changes them and
     * stores them as decimal strings.
     */
    private static int freqUpdateBoard = 20;
    private static int freqUpdateLEDs = 2;
    private static FinderThread objFinder;
    /**
     * Set only inside the event-thread runnable in main; getInstance returns null before that
     * runs.
     */
    private static BSFinder window = null;
    /**
     * Static so that the static setAppMethod can change its visibility; it is created hidden in
     * initialize and shown only in the two locator modes.
     */
    private static JButton btnSearch = null;
    private JFrame frmBsfinder;
    private JTable boardTable;
    private JCheckBoxMenuItem mntmLocate = null;
    private JMenuItem mntmBrowser = null;
    private JMenuItem mntmSwDownload = null;
    private JMenuItem mntmConfig = null;
    private JMenuItem mntmAccessData = null;
    private JMenuItem mntmHistory = null;
	private JMenuItem mntmSnmpConfig = null;
    private JMenuItem mntmDeleteBoard = null;
    private JMenuItem mntmAddBoard = null;
    private JMenuItem mntmSettings = null;
    private JMenuItem mntmAbout = null;
    private JSeparator mntmSeparator1 = null;
    private JSeparator mntmSeparator2 = null;
    private JSeparator mntmSeparator3 = null;
    private JLabel lblAppMode = null;
    private JLabel lblHdrStateMode = null;
    private JLabel lblStateMode = null;
    /**
     * Eight columns: locate LED, IP, MAC, version, device name, relay 1, relay 2 and power; other
     * methods write to these by fixed model column numbers.
     */
    private DefaultTableModel defaultModel;

    /**
     * Create the application.
     */
    public BSFinder() {
        // Builds every component; objFinder and objWorker are still unset here, so only listeners
        // that run later may use them.
        initialize();
    }

    /**
     * Launch the application.
     *
     * @param args LOG1, LOG2 (loglevel) FORCE (force FW update) LBCAST (local broadcast)
     */
    public static void main(String[] args) {
        // Get settings
        setPrefsNode("settings");
        // Settings are read first so that command-line arguments below can override them for this
        // run without being saved.
        bIsLocalBroadcast = prefs.getBoolean("bc_local", true);
        String strMethod = prefs.get("app_method", "http");
        if(strMethod.equals("http")) {
            appMethod = AppMethod.http;
        } else if(strMethod.equals("snmp")) {
            appMethod = AppMethod.snmp;
        } else if(strMethod.equals("locatorHttp")) {
            appMethod = AppMethod.locatorHttp;
        } else {
            appMethod = AppMethod.locatorSnmp;
        }
        // Values are stored as strings; a stored value that is not a decimal integer makes
        // parseInt throw before the window is created.
        freqUpdateBoard = Integer.parseInt(prefs.get("upd_board", "20"));
        freqUpdateLEDs = Integer.parseInt(prefs.get("upd_LEDs", "2"));
        // Set before any socket is created, since the JVM reads this property when networking
        // starts.
        System.setProperty("java.net.preferIPv4Stack" , "true");

        // Returns the shared preference handle to the root node for whoever reads it next.
        setPrefsNode(null);

        // Get command line arguments
        if (args.length > 0) {
            // Each argument is checked against every flag; if both LOG1 and LOG2 appear, the one
            // later on the command line sets logLevel.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("FORCE")) {
                    bForceImageUpdate = true;
                }
                if (args[i].equals("LOG1")) {
                    bLogging = true;
                    logLevel = 1;
                }
                if (args[i].equals("LOG2")) {
                    bLogging = true;
                    logLevel = 2;
                }
                if (args[i].equals("LBCAST")) {
                    bIsLocalBroadcast = true;
                }
            }
        }

        // All Swing work runs on the event dispatch thread; any exception during start-up is only
        // printed and leaves the application without a running finder.
        EventQueue.invokeLater(() -> {
            try {
                window = new BSFinder();
                window.frmBsfinder.setVisible(true);
                // btnSearch exists only after the constructor above has run initialize, which is
                // why visibility is set here and not while reading settings.
                btnSearch.setVisible(appMethod == AppMethod.locatorHttp || appMethod == AppMethod.locatorSnmp);
                objFinder = FinderThread.getInstance();
                // Both singletons get the window before boards are loaded or the thread starts, so
                // they can already write rows into the table.
                objFinder.setGuiObject(window);
                objWorker = BSFinderWorker.getInstance();
                objWorker.setGuiObject(window);
                objWorker.setFinderObject(objFinder);
                try {
                    // A failure to load the stored boards is printed and start-up continues with
                    // whatever the finder holds.
                    objFinder.loadBoards();
                } catch (UnknownHostException | BackingStoreException e1) {
                    e1.printStackTrace();
                }
                objFinder.start();
                // Starts a scan right after the thread is running so the table fills without user
                // action.
                objFinder.rescanNetwork();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Stored values under the given node win over the passed defaults; on first start the defaults
     * are used, e.g. 100, 100, 640, 480 for the main window.
     */
    public static void setWindowPos(String node, JFrame window, int wndPosX, int wndPosY, int wndSizeX, int wndSizeY) {
        // Get saved window position - default to given values
        setPrefsNode(node);
        wndPosX = prefs.getInt("pos_x", wndPosX);
        wndPosY = prefs.getInt("pos_y", wndPosY);
        wndSizeX = prefs.getInt("size_x", wndSizeX);
        wndSizeY = prefs.getInt("size_y", wndSizeY);
        // Place the frame
        window.setBounds(wndPosX, wndPosY, wndSizeX, wndSizeY);
        setPrefsNode(null);
    }

    // Save window position and size unless the window is maximized
    public static void saveWindowPos(String node, JFrame window) {

        // Skipping a maximized window keeps the last normal bounds, so the next start does not
        // open with the screen-sized bounds as its normal size.
        setPrefsNode(node);

        if (window.getExtendedState() != javax.swing.JFrame.MAXIMIZED_BOTH) {
            prefs.putInt("pos_x", window.getX());
            prefs.putInt("pos_y", window.getY());
            prefs.putInt("size_x", window.getWidth());
            prefs.putInt("size_y", window.getHeight());
        }
        setPrefsNode(null);
    }

    public static void log(int level, String s) {
        // Prints only when logging is on and the message level is at least logLevel; with LOG2 a
        // level-1 message is dropped, with LOG1 both level 1 and level 2 print.
        if (bLogging && level >= logLevel) {
            System.out.println(s);
        }
    }

    public static BSFinder getInstance() {
        return window;
    }

    public static FinderThread getFinder() {
        return objFinder;
    }

    public static Boolean getbForceImageUpdate() {
        return bForceImageUpdate;
    }

    // Methods for system preferences
    public static void setPrefsNode(String node) {
        // Paths are absolute, so the result does not depend on which node prefs pointed to before;
        // null or empty selects "/bs_finder" itself.
        if (node != null && !node.isEmpty()) {
            prefs = prefs.node("/bs_finder/" + node);
        } else {
            //Set root node
            prefs = prefs.node("/bs_finder");
        }
    }

    // Clear nodes
    public static void clearPrefsNode(String node) {
        // Null or empty names remove nothing and only reset the handle to the root node.
        if (node != null && !node.isEmpty()) {
            prefs = prefs.node("/bs_finder/" + node);
            try {
                // The removed node is flushed to make the removal persistent in the backing store.
                prefs.removeNode();
                prefs.flush();
            } catch (java.util.prefs.BackingStoreException e) {
                e.printStackTrace();
            }
        }
        // Set back to root node
        prefs = Preferences.userRoot();
        setPrefsNode(null);
    }

    public static Boolean getIsLocalBroadcast() {
        return bIsLocalBroadcast;
    }

    public static void setIsLocalBroadcast(Boolean bIsLocalBroadcast) {
        // Updates the running value and the stored setting together, unlike the LBCAST argument,
        // which changes only the running value.
        BSFinder.bIsLocalBroadcast = bIsLocalBroadcast;
        setPrefsNode("settings");
        prefs.putBoolean("bc_local", bIsLocalBroadcast);
        setPrefsNode(null);
    }

    public static AppMethod getAppMethod() {
        return appMethod;
    }

    public static void setAppMethod(AppMethod appMethodUsed) {
        // Board handlers are restarted only when the method really changes; objFinder must be set,
        // so this is only usable after main has finished start-up.
        if (appMethod != appMethodUsed) {
            appMethod = appMethodUsed;
            objFinder.restartBoardHandlers();
        }
        setPrefsNode("settings");
        // Writes the enum name as a string, matching the strings main compares against when
        // reading "app_method".
        switch (appMethod) {
            case http:
            prefs.put("app_method", "http");
            break;
            case snmp:
            prefs.put("app_method", "snmp");
            break;
            case locatorHttp:
            prefs.put("app_method", "locatorHttp");
            break;
            default:
            prefs.put("app_method", "locatorSnmp");
            break;
        }
        setPrefsNode(null);
        // The search button is visible only for the two locator methods.
        btnSearch.setVisible(appMethodUsed == AppMethod.locatorHttp || appMethodUsed == AppMethod.locatorSnmp);
    }

    public static void setUpdateFreq(int freqBoard, int freqLED) {
        setPrefsNode("settings");
        freqUpdateBoard = freqBoard;
        freqUpdateLEDs = freqLED;
        // Saved as strings because main reads them back with prefs.get and Integer.parseInt.
        prefs.put("upd_board", Integer.toString(freqBoard));
        prefs.put("upd_LEDs", Integer.toString(freqLED));
        setPrefsNode(null);
    }

    public static Boolean getIsUpdTftp() {
        return bIsUpdTftp;
    }

    public static int getFreqUpdateBoard() {
        return freqUpdateBoard;
    }

    public static int getFreqUpdateLEDs() {
        return freqUpdateLEDs;
    }

    public static void setIsUpdTftp(Boolean bIsUpdTftp) {
        BSFinder.bIsUpdTftp = bIsUpdTftp;
    }

    public void setAppModeLabel() {
        // The plain methods hide the state labels; the two locator methods share the broadcast
        // text in lblAppMode and show HTTP or SNMP in lblStateMode.
        switch (appMethod) {
            case http:
            lblAppMode.setText(resourceManager.getString("bsFinder.lblAppMode.HTTP.text"));
            lblAppMode.setToolTipText(resourceManager.getString("bsFinder.lblAppMode.HTTP.toolTipText"));
            lblHdrStateMode.setVisible(false);
            lblStateMode.setVisible(false);
            break;
            case snmp:
            lblAppMode.setText(resourceManager.getString("bsFinder.lblAppMode.SNMP.text"));
            lblAppMode.setToolTipText(resourceManager.getString("bsFinder.lblAppMode.SNMP.toolTipText"));
            lblHdrStateMode.setVisible(false);
            lblStateMode.setVisible(false);
            break;
            case locatorHttp:
            lblAppMode.setText(resourceManager.getString("bsFinder.lblAppMode.BCAST.text"));
            lblAppMode.setToolTipText(resourceManager.getString("bsFinder.lblAppMode.BCAST.toolTipText"));
            lblHdrStateMode.setVisible(true);
            lblStateMode.setText(resourceManager.getString("bsFinder.lblAppMode.HTTP.text"));
            lblStateMode.setVisible(true);
            break;
            default:
            lblAppMode.setText(resourceManager.getString("bsFinder.lblAppMode.BCAST.text"));
            lblAppMode.setToolTipText(resourceManager.getString("bsFinder.lblAppMode.BCAST.toolTipText"));
            lblHdrStateMode.setVisible(true);
            lblStateMode.setText(resourceManager.getString("bsFinder.lblAppMode.SNMP.text"));
            lblStateMode.setVisible(true);
            break;
        }
    }

    public JTable getTable() {
        return boardTable;
    }

    /**
     * Any state other than off or on clears the cell by writing a null icon.
     */
    public void setStateLED(int row, int column, Constants.StateLED state) {
        ImageIcon icon;

        switch (state) {
            case off:
            icon = arIcon[0];
            break;
            case on:
            icon = arIcon[1];
            break;
            default:
            icon = null;
        }

        // A row index at or beyond the model's row count is ignored, so an update for a row that
        // is not in the model does nothing.
        if (boardTable.getModel().getRowCount() > row) {
            boardTable.getModel().setValueAt(icon, row, column);
        }
    }

    public Constants.StateLED getStateLED(int row, int column) {
        // row and column are model indexes; the cast assumes the column holds icons, as columns 0,
        // 5 and 6 do.
        ImageIcon icon = (ImageIcon) boardTable.getModel().getValueAt(row, column);

        if (icon == null) {
            return Constants.StateLED.none;
        }
        // Compares with the two shared icon instances set by setStateLED, so an icon from anywhere
        // else reads as none.
        if (icon.equals(arIcon[0])) {
            return Constants.StateLED.off;
        } else if (icon.equals(arIcon[1])) {
            return Constants.StateLED.on;
        }
        return Constants.StateLED.none;
    }

    public void setPowerValue(int row, String power) {
        if (boardTable.getModel().getRowCount() > row) {
            // Column 7 is the power column of the model; rows beyond the model are ignored as in
            // setStateLED.
            boardTable.getModel().setValueAt(power, row, 7);
        }
    }

    public void rescanNetwork() {
        objFinder.rescanNetwork();
    }

    // Return index on table (which may be sorted) to index on model
    public int getModelRow(int row) {
        // Needed whenever a view index is used against the model or the finder's board list,
        // because sorting changes the row order the user sees.
        return (boardTable.getRowSorter().convertRowIndexToModel(row));
    }

    public int getSelectedModelRow() {
        int rowIndex = boardTable.getSelectedRow();

        // getSelectedRow returns -1 with no selection, and that value is passed on instead of
        // converting it.
        return (rowIndex >= 0) ? boardTable.getRowSorter().convertRowIndexToModel(rowIndex)
                : -1;
    }

    public int[] getSelectedModelRows() {
        int[] rows = boardTable.getSelectedRows();
        int[] modelRows = new int[rows.length];

        for (int i = 0; i < rows.length; i++) {
            // Each selected view row is converted separately, so the result follows the view
            // order, not model order.
            modelRows[i] = boardTable.getRowSorter().convertRowIndexToModel(rows[i]);
        }
        return (modelRows);
    }

    public void addBoard(Board board) {
        DefaultTableModel tableModel = (DefaultTableModel) boardTable.getModel();
        // Only five values are given; DefaultTableModel pads the row to the column count with
        // nulls, so the LED, relay and power cells start empty and column 0 stays unused.
        Object[] values = new Object[5];

        values[1] = (board.getIpAddr() != null) ? board.getIpAddr().getHostAddress() : "0.0.0.0";
        values[2] = board.getMacAsString();
        values[3] = board.getVersionAsString();
        values[4] = board.getAppTitleAsString();
        tableModel.addRow(values);
    }

    /**
     * iIndex is a model index; the caller must convert a view index with getModelRow first.
     */
    public void updateBoardLine(int iIndex, Board board) {
        DefaultTableModel tableModel = (DefaultTableModel) boardTable.getModel();
        String hostAddress = "---";

        if (board.getIpAddr() != null) {
            hostAddress = board.getIpAddr().getHostAddress();
        }
        tableModel.setValueAt(hostAddress, iIndex, 1);
        tableModel.setValueAt(board.getVersionAsString(), iIndex, 3);
        tableModel.setValueAt(board.getAppTitleAsString(), iIndex, 4);
        tableModel.setValueAt(board.getMacAsString(), iIndex, 2);
    }

    private static void addPopup(Component component, JPopupMenu popup) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The cast is valid because addPopup is only attached to the board table.
                JTable boardTable = (JTable) e.getSource();
                Point p = e.getPoint();
                int row = boardTable.rowAtPoint(p);

                // Right-click keeps an existing multi-selection when the clicked row is part of
                // it; otherwise the selection is replaced by the clicked row alone, so the menu
                // always acts on what was clicked.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    int[] selectedRows = boardTable.getSelectedRows();

                    boolean found = false;
                    for (final int selectedRow : selectedRows) {
                        if (selectedRow == row) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        boardTable.clearSelection();
                        // After clearSelection, the toggle flag selects just this row.
                        boardTable.changeSelection(row, 0, true, false);
                    }

                    showMenu(e);
                    return;
                }

                if (e.getClickCount() == 2) {
                    // Double-click targets are mapped to model indexes so that sorting and dragged
                    // columns do not change which board or relay is used.
                    int modelIndex = (row >= 0) ? boardTable.getRowSorter().convertRowIndexToModel(row) : -1;
                    int column = boardTable.convertColumnIndexToModel(boardTable.columnAtPoint(p));
                    // Model columns 5 and 6 are the relay icons; a double-click on any other
                    // column opens the board in a browser.
                    if (column == 5 || column == 6) {
                        Board b = objFinder.getBoard(modelIndex);

                        // Only active or manually entered boards, and only a relay cell that shows
                        // an icon, can be toggled.
                        if ((b.isActive()) || (b.isManualEntry())) {
                            Object icon = boardTable.getModel().getValueAt(modelIndex, column);
                            if (icon != null) {
                                // The board's worker is paused around the toggle and resumed right
                                // after it.
                                b.getWorker().pause();
                                b.getWorker().toggleRelay(column);
                                b.getWorker().resume();
                            }
                        }
                    } else {
                        objWorker.openBrowser(modelIndex);
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Also shows the menu on platforms where the popup trigger arrives on release.
                if (e.isPopupTrigger()) {
                    showMenu(e);
                }
            }

            private void showMenu(MouseEvent e) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    /**
     * Initialize the contents of the frame.
     */
    private void initialize() {

        // arIcon stays empty when either image is missing, and setStateLED then writes null icons
        // for both states.
        URL imageURLgn = BSFinder.class.getResource("/images/gled.png");
        URL imageURLgr = BSFinder.class.getResource("/images/grled.png");

        if ((imageURLgn == null) || (imageURLgr == null)) {
            log(1, "Could not get image resources: Null-pointer!");
        } else {
            try {
                arIcon[0] = new ImageIcon(imageURLgr);
                arIcon[1] = new ImageIcon(imageURLgn);
            } catch (Exception e) {
                log(1, e.getLocalizedMessage());
            }
        }

        frmBsfinder = new JFrame();
        // getResource returns null for a missing logo, and the ImageIcon constructor then throws,
        // failing window creation.
        Image icon = new ImageIcon(BSFinder.class.getResource("/images/logo_small.gif")).getImage();
        frmBsfinder.setIconImage(icon);
        frmBsfinder.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Do nothing if closed or dispose already started from windowClosing
            }

            // The same saves as the exit button; listeners run before the frame's EXIT_ON_CLOSE
            // handling ends the JVM.
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    saveColumnWidth();
                    saveWindowPos("window", frmBsfinder);
                    saveColumnOrder();

                    objFinder.persistBoards();
                    // Flushing pushes all changes written by the save methods above to the backing
                    // store.
                    prefs.flush();
                } catch (BackingStoreException e1) {
                    System.err.println("Could not save Preferences");
                }
            }
        });

        frmBsfinder.setTitle(resourceManager.getString("bsFinder.frmBsfinder.title"));
        // Restores stored bounds before the frame is shown; 100, 100, 640 by 480 are used when
        // nothing is stored.
        setWindowPos("window", frmBsfinder, 100, 100, 640, 480);
        frmBsfinder.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        SpringLayout springLayout = new SpringLayout();
        frmBsfinder.getContentPane().setLayout(springLayout);

        JLabel lblLabelLogo = new JLabel();
        lblLabelLogo.setPreferredSize(new Dimension(150, 90));
        lblLabelLogo.setIcon(new ImageIcon(BSFinder.class.getResource("/images/logo.gif")));
        // SpringLayout puts the logo at 5 pixels from the top-left corner of the content pane, and
        // the title labels are placed to its right.
        springLayout.putConstraint(SpringLayout.NORTH, lblLabelLogo, 5, SpringLayout.NORTH, frmBsfinder.getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, lblLabelLogo, 5, SpringLayout.WEST, frmBsfinder.getContentPane());
        frmBsfinder.getContentPane().add(lblLabelLogo);

        JLabel lblPremiumweblineSteckdosenleisten = new JLabel(resourceManager.getString("bsFinder.lblPremiumweblineSteckdosenleisten.text"));
        springLayout.putConstraint(SpringLayout.NORTH, lblPremiumweblineSteckdosenleisten, 15, SpringLayout.NORTH, frmBsfinder.getContentPane());
        lblPremiumweblineSteckdosenleisten.setHorizontalAlignment(SwingConstants.CENTER);
        lblPremiumweblineSteckdosenleisten.setFont(new Font("Liberation Sans", Font.BOLD, 20));
        springLayout.putConstraint(SpringLayout.WEST, lblPremiumweblineSteckdosenleisten, 10, SpringLayout.EAST, lblLabelLogo);
        springLayout.putConstraint(SpringLayout.EAST, lblPremiumweblineSteckdosenleisten, 10, SpringLayout.EAST, frmBsfinder.getContentPane());
        frmBsfinder.getContentPane().add(lblPremiumweblineSteckdosenleisten);

        JLabel lblVersion = new JLabel(resourceManager.getString("bsFinder.lblVersion.text"));
        springLayout.putConstraint(SpringLayout.NORTH, lblVersion, 15, SpringLayout.SOUTH, lblPremiumweblineSteckdosenleisten);
        lblVersion.setHorizontalAlignment(SwingConstants.CENTER);
        lblVersion.setFont(new Font("Liberation Sans", Font.BOLD, 14));
        springLayout.putConstraint(SpringLayout.WEST, lblVersion, 10, SpringLayout.EAST, lblLabelLogo);
        springLayout.putConstraint(SpringLayout.EAST, lblVersion, 10, SpringLayout.EAST, frmBsfinder.getContentPane());
        frmBsfinder.getContentPane().add(lblVersion);

        JButton btnErase = new JButton(resourceManager.getString("btnErase.text"));
        springLayout.putConstraint(SpringLayout.WEST, btnErase, 10, SpringLayout.WEST,
                frmBsfinder.getContentPane());
        // Clears the list and unticks the locate item, since no row is left for it to refer to.
        btnErase.addActionListener((ActionEvent event) -> {
            objWorker.clearList();
            mntmLocate.setSelected(false);
        });
        frmBsfinder.getContentPane().add(btnErase);

        JScrollPane scrollPane = new JScrollPane();
        // The erase button sits 5 pixels below the table, in the 35-pixel strip the table leaves
        // free at the bottom of the window.
        springLayout.putConstraint(SpringLayout.NORTH, btnErase, 5, SpringLayout.SOUTH, scrollPane);
        springLayout.putConstraint(SpringLayout.NORTH, scrollPane, 10, SpringLayout.SOUTH,
                lblLabelLogo);
        springLayout.putConstraint(SpringLayout.WEST, scrollPane, 5, SpringLayout.WEST,
                frmBsfinder.getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, scrollPane, -35, SpringLayout.SOUTH,
                frmBsfinder.getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, scrollPane, -5, SpringLayout.EAST, frmBsfinder.getContentPane());
        frmBsfinder.getContentPane().add(scrollPane);

        defaultModel = new DefaultTableModel(new Object[][]{}, new String[]{"L",
            resourceManager.getString("IP"),
            resourceManager.getString("MAC"),
            resourceManager.getString("bsFinder.tableModel.Version"),
            resourceManager.getString("DevName"), "R1",
            "R2", resourceManager.getString("bsFinder.tableModel.Power")}) {
                // Icon columns report ImageIcon so JTable renders them as images instead of as
                // text.
                Class[] columnTypes = new Class[]{
                    ImageIcon.class, String.class, String.class, String.class, String.class, ImageIcon.class, ImageIcon.class, String.class
                };

                @Override
                public Class<?> getColumnClass(int columnIndex) {
                    return columnTypes[columnIndex];
                }

                @Override
                public boolean isCellEditable(int row, int column) {
                    // No cell is editable; values change only through the methods of this class.
                    return false;
                }

                private static final long serialVersionUID = 1L;
        };

        boardTable = new JTable();
        // Allow sorting
        boardTable.setAutoCreateRowSorter(true);
        // Allow multiple selections
        boardTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Lets the table fill the scroll pane so right-clicks below the last row still reach the
        // table's listener and show the menu for adding a board.
        boardTable.setFillsViewportHeight(true);

        boardTable.setModel(defaultModel);
        // The LED column and both relay columns get fixed widths of 15 and 18 pixels; the text
        // columns only get preferred widths.
        boardTable.getColumnModel().getColumn(0).setResizable(false);
        boardTable.getColumnModel().getColumn(0).setPreferredWidth(15);
        boardTable.getColumnModel().getColumn(0).setMaxWidth(15);
        boardTable.getColumnModel().getColumn(0).setMinWidth(15);
        boardTable.getColumnModel().getColumn(1).setPreferredWidth(150);
        boardTable.getColumnModel().getColumn(2).setPreferredWidth(150);
        boardTable.getColumnModel().getColumn(3).setPreferredWidth(100);
        boardTable.getColumnModel().getColumn(4).setPreferredWidth(200);
        boardTable.getColumnModel().getColumn(5).setResizable(false);
        boardTable.getColumnModel().getColumn(5).setPreferredWidth(18);
        boardTable.getColumnModel().getColumn(5).setMaxWidth(18);
        boardTable.getColumnModel().getColumn(5).setMinWidth(18);
        boardTable.getColumnModel().getColumn(6).setResizable(false);
        boardTable.getColumnModel().getColumn(6).setPreferredWidth(18);
        boardTable.getColumnModel().getColumn(6).setMaxWidth(18);
        boardTable.getColumnModel().getColumn(6).setMinWidth(18);
        boardTable.getColumnModel().getColumn(7).setPreferredWidth(60);

        // Applies to every String column: IP, MAC, version, device name and power.
        boardTable.setDefaultRenderer(String.class, new BoardTableCellRenderer());

        ((DefaultTableCellRenderer) boardTable.getTableHeader().getDefaultRenderer())
                .setHorizontalAlignment(JLabel.LEFT);
        boardTable.getTableHeader().setFont(new Font("Dialog", Font.BOLD, 12));

        // A separate sorter is built because the auto-created one has no custom comparators;
        // setRowSorter below replaces it.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(boardTable.getModel());

        // Sort MAC addresses by their numeric value
        class MacComparator implements Comparator<Object> {

            /**
             * Reads each character other than a colon as one hex digit and expects lower-case
             * digits; for example "00:1a" gives 0x1a = 26, and six bytes fit in a long without
             * overflow.
             */
            private long convertMacToLong(String s) {
                long i = 0;
                String hex = "0123456789abcdef";

                for (int l = 0; l < s.length(); l++) {
                    if (s.charAt(l) != ':') {
                        // Shifting left by one hex digit per character keeps the byte order, so
                        // larger leading bytes sort higher.
                        i = i*16 + hex.indexOf(s.charAt(l));
                    }
                }
                return i;
            }
            
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = (String)o1;
                String s2 = (String)o2;
                long mac1 = convertMacToLong(s1);
                long mac2 = convertMacToLong(s2);

                return Long.compare(mac1, mac2);
            }

            @Override
            public boolean equals(Object o2) {
            	return super.equals(o2);
            }
        }        

        sorter.setComparator(2, new MacComparator());

        // Sort IPv4 addresses by their numeric value
        class IpComparator implements Comparator<Object> {

            private int convertIpToInt(String s) {
                int i = 0;
                StringTokenizer st = new StringTokenizer(s, ".", false);

                // updateBoardLine shows "---" for a board without address: it sorts as 0.0.0.0
                if (s.equals("---")) {
                    return 0;
                }

                while (st.hasMoreTokens()) {
                    // Each part is parsed as decimal; a part that is not a number throws
                    // NumberFormatException during sorting.
                    i = (i << 8) + Integer.parseInt(st.nextToken());
                }
                return i;
            }
            
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = (String)o1;
                String s2 = (String)o2;
                Integer ip1 = convertIpToInt(s1);
                Integer ip2 = convertIpToInt(s2);
                int res = Integer.compareUnsigned(ip1, ip2);
                return res;
            }

            @Override
            public boolean equals(Object o2) {
            	return super.equals(o2);
            }
        }        

        sorter.setComparator(1, new IpComparator());

        // Icon columns and the power column keep their current order when the header is clicked.
        sorter.setSortable(0, false);
        sorter.setSortable(5, false);
        sorter.setSortable(6, false);
        sorter.setSortable(7, false);

        // Apply the new row sorter
        boardTable.setRowSorter(sorter);

        // Widths are applied while the columns are still in model order, before setColumnOrder
        // rearranges them.
        setColumnWidth();
        setColumnOrder();

        // The table is added to the scroll pane only after sorter, widths and order are set up.
        scrollPane.setViewportView(boardTable);

        // Allow mouse functions like row selection and get current selected object
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

                // Each opening first resets every item to its default and then enables items from
                // the selection below, so no state from an earlier opening carries over.
                mntmSwDownload.setEnabled(false);
                mntmLocate.setEnabled(false);
                mntmBrowser.setEnabled(false);
                mntmConfig.setEnabled(false);
                mntmHistory.setEnabled(false);
                mntmAccessData.setEnabled(true);
                mntmDeleteBoard.setEnabled(true);
                mntmAddBoard.setEnabled(false);
                mntmSettings.setEnabled(true);
                mntmSeparator1.setEnabled(true);
                mntmSeparator2.setEnabled(true);

                // Uses the first selected row; with several rows selected, items that act on one
                // board stay disabled.
                int rowIndex = boardTable.getSelectedRow();

                if (rowIndex >= 0) {
                    int modelIndex = boardTable.getRowSorter().convertRowIndexToModel(rowIndex);
                    Board b = objFinder.getBoard(modelIndex);

                    if ((b.getIpAddr() != null) && (!b.getIpAddr().getHostAddress().equals("0.0.0.0"))) {
                        if (b.isActive()) {
                            mntmSwDownload.setEnabled(!DownloadMultiple.isRunning());
                        }
                    }
                    if (boardTable.getSelectedRowCount() == 1) {
                        // A non-null icon in the LED column means locate is on for this row, so
                        // the check box mirrors it.
                        if ((ImageIcon) (boardTable.getModel().getValueAt(modelIndex, 0)) == null) {
                            mntmLocate.setSelected(false);
                        } else {
                            mntmLocate.setSelected(true);
                        }
                        if ((b.getIpAddr() != null)
                                && (!b.getIpAddr().getHostAddress().equals("0.0.0.0"))) {
                            // Locating and opening the browser also need a non-zero firmware
                            // version.
                            if ((b.getVersion() != 0) && (b.isActive())) {
                                mntmLocate.setEnabled(true);
                                mntmBrowser.setEnabled(true);
                            }
                        }
                        if (b.isActive()) {
                            mntmConfig.setEnabled(true);
                        }

                        // History is offered only while no history window is already active for
                        // this board.
                        if ((b.isActive()) && (!b.isHistoryActive())) {
                            mntmHistory.setEnabled(true);
                        }
                    }
                } else {
                    // With nothing selected only adding a board is offered, apart from the items
                    // that are always enabled.
                    mntmAddBoard.setEnabled(true);
                }
            }
        });

        addPopup(boardTable, popupMenu);

        mntmLocate = new JCheckBoxMenuItem(resourceManager.getString("bsFinder.mntmLocate.text"));
        mntmLocate.addActionListener((ActionEvent event) -> {
            // Passes the IP text shown in model column 1, the model row and the new check box
            // state to the worker.
            objWorker.startLocateTimer((String) boardTable.getModel().getValueAt(
                    getSelectedModelRow(), 1), getSelectedModelRow(),
                    ((JCheckBoxMenuItem) event.getSource()).getState());
        });
        popupMenu.add(mntmLocate);

        mntmBrowser = new JMenuItem(resourceManager.getString("bsFinder.mntmBrowser.text"));
        mntmBrowser.addActionListener((ActionEvent event) -> {
            objWorker.openBrowser(getSelectedModelRow());
        });
        popupMenu.add(mntmBrowser);

        mntmSwDownload = new JMenuItem(resourceManager.getString("bsFinder.mntmSwDownload.text"));
        mntmSwDownload.addActionListener((ActionEvent event) -> {
            // Acts on every selected board, collected from the finder in the order of
            // getSelectedModelRows.
            DownloadMultiple.downloadDialog(frmBsfinder, objFinder.getBoardList(getSelectedModelRows()));
        });
        popupMenu.add(mntmSwDownload);

        mntmConfig = new JMenuItem(resourceManager.getString("bsFinder.mntmConfig.text"));
        mntmConfig.addActionListener((ActionEvent event) -> {
            if (getSelectedModelRow() >= 0) {
                // Beeps instead of opening the dialog when no row is selected.
                IpSetup.configDialog(frmBsfinder, objFinder, objFinder.getBoard(getSelectedModelRow()));
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        });
        popupMenu.add(mntmConfig);

        mntmHistory = new JMenuItem(resourceManager.getString("bsFinder.mntmHistory.text"));
        mntmHistory.addActionListener((ActionEvent event) -> {
            if (getSelectedModelRow() >= 0) {
                // Opens a chart window for the first selected board.
                new ChartWindow(frmBsfinder, objFinder.getBoard(getSelectedModelRow()));
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        });
        popupMenu.add(mntmHistory);

		// SNMP credentials context menu item
		mntmSnmpConfig = new JMenuItem(resourceManager.getString("bsFinder.mntmSnmpConfig.text"));
		// add listener
		mntmSnmpConfig.addActionListener(event -> {
			if (getSelectedModelRow() >= 0) {
				// Opens the user setup dialog for a single board, unlike the access data item
				// below, which passes all selected rows.
				UserSetup.configDialog(frmBsfinder, objFinder.getBoard(getSelectedModelRow()));
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		});
		popupMenu.add(mntmSnmpConfig);

        mntmDeleteBoard = new JMenuItem(resourceManager.getString("btnErase.text"));
        mntmDeleteBoard.addActionListener((ActionEvent event) -> {
            if (getSelectedModelRow() >= 0) {
                // Only the first selected row is deleted; the finder's list and the model share
                // indexes, so the same model row is removed from both.
                Board b = objFinder.getBoard(getSelectedModelRow());
                objFinder.removeBoard(b);
                ((DefaultTableModel) boardTable.getModel()).removeRow(getSelectedModelRow());
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        });
        popupMenu.add(mntmDeleteBoard);

        mntmSeparator1 = new JSeparator();
        popupMenu.add(mntmSeparator1);

        mntmAccessData = new JMenuItem(resourceManager.getString("bsFinder.mntmAccessData.text"));
        mntmAccessData.addActionListener((ActionEvent event) -> {
            // Hands every selected model row to the dialog.
            UserSetup.configDialog(frmBsfinder, getSelectedModelRows());
        });
        popupMenu.add(mntmAccessData);

        JMenuItem mntmSnmpCommunities = new JMenuItem(resourceManager.getString("bsFinder.mntmSnmpCommunities.text"));
        mntmSnmpCommunities.addActionListener((ActionEvent event) -> {
            SnmpCommunitySetup.configDialog(frmBsfinder);
        });
        popupMenu.add(mntmSnmpCommunities);

        mntmAddBoard = new JMenuItem(resourceManager.getString("bsFinder.mntmAddBoard.text"));
        mntmAddBoard.addActionListener((ActionEvent event) -> {
            // Adding a board is refused with a beep while any row is selected.
            if (boardTable.getSelectedRow() >= 0) {
                Toolkit.getDefaultToolkit().beep();
            } else {
                ManualAddBoard.configDialog(frmBsfinder);
            }
        });
        popupMenu.add(mntmAddBoard);

        mntmSeparator2 = new JSeparator();
        popupMenu.add(mntmSeparator2);

        mntmSettings = new JMenuItem(resourceManager.getString("bsFinder.mntmSettings.text"));
        mntmSettings.addActionListener((ActionEvent event) -> {
            AppSettings.settingsDialog(frmBsfinder);
        });
        popupMenu.add(mntmSettings);

        mntmSeparator3 = new JSeparator();
        popupMenu.add(mntmSeparator3);

        mntmAbout = new JMenuItem(resourceManager.getString("bsFinder.mntmAbout.text"));
        mntmAbout.addActionListener((ActionEvent event) -> {
            About.configDialog(frmBsfinder);
        });
        popupMenu.add(mntmAbout);

        // The same action is used in both locator modes; main and setAppMethod decide when the
        // button is shown.
        btnSearch = new JButton(resourceManager.getString("btnSearch.text"));
        btnSearch.addActionListener((ActionEvent event) -> {
            objWorker.discoverNetwork();
        });
        springLayout.putConstraint(SpringLayout.NORTH, btnSearch, 5, SpringLayout.SOUTH,
                scrollPane);
        springLayout.putConstraint(SpringLayout.WEST, btnSearch, 15, SpringLayout.EAST, btnErase);
        // Hidden here because main sets the real visibility only after the window exists.
        btnSearch.setVisible(false);
        frmBsfinder.getContentPane().add(btnSearch);

        lblAppMode = new JLabel();
        lblAppMode.setForeground(Color.BLUE);
        lblAppMode.setFont(new Font("Tahoma", Font.BOLD, 10));
        springLayout.putConstraint(SpringLayout.WEST, lblAppMode, 20, SpringLayout.EAST, btnSearch);
        springLayout.putConstraint(SpringLayout.SOUTH, lblAppMode, -5, SpringLayout.SOUTH, btnErase);
        frmBsfinder.getContentPane().add(lblAppMode);

        lblHdrStateMode = new JLabel(resourceManager.getString("bsFinder.lblHdrStateMode.text"));
        lblHdrStateMode.setForeground(Color.BLUE);
        lblHdrStateMode.setFont(new Font("Tahoma", Font.BOLD, 10));
        lblHdrStateMode.setVisible(false);
        springLayout.putConstraint(SpringLayout.SOUTH, lblHdrStateMode, -5, SpringLayout.SOUTH, btnErase);
        // The state labels follow lblAppMode to the right; their text and visibility are set in
        // setAppModeLabel.
        springLayout.putConstraint(SpringLayout.WEST, lblHdrStateMode, 50, SpringLayout.EAST, lblAppMode);
        lblHdrStateMode.setHorizontalTextPosition(SwingConstants.CENTER);
        lblHdrStateMode.setHorizontalAlignment(SwingConstants.CENTER);
        frmBsfinder.getContentPane().add(lblHdrStateMode);

        lblStateMode = new JLabel();
        lblStateMode.setForeground(Color.BLUE);
        lblStateMode.setFont(new Font("Tahoma", Font.BOLD, 10));
        lblStateMode.setVisible(false);
        springLayout.putConstraint(SpringLayout.SOUTH, lblStateMode, -5, SpringLayout.SOUTH, btnErase);
        springLayout.putConstraint(SpringLayout.WEST, lblStateMode, 10, SpringLayout.EAST, lblHdrStateMode);
        lblStateMode.setHorizontalTextPosition(SwingConstants.CENTER);
        lblStateMode.setHorizontalAlignment(SwingConstants.CENTER);
        frmBsfinder.getContentPane().add(lblStateMode);

        // Called only after all three mode labels exist, because it writes to each of them.
        setAppModeLabel();

        JButton btnExit = new JButton(resourceManager.getString("btnExit.text"));
        btnExit.addActionListener((ActionEvent event) -> {
            try {
                // Saves widths, bounds, column order and boards before exit; a preference store
                // failure is only reported and the application still exits.
                saveColumnWidth();
                saveWindowPos("window", frmBsfinder);
                saveColumnOrder();

                objFinder.persistBoards();
                prefs.flush();
            } catch (BackingStoreException e1) {
                System.err.println("Could not save Preferences");
            }

            System.exit(0);
        });
        springLayout.putConstraint(SpringLayout.NORTH, btnExit, 5, SpringLayout.SOUTH, scrollPane);
        springLayout.putConstraint(SpringLayout.EAST, btnExit, -10, SpringLayout.EAST, frmBsfinder.getContentPane());
        frmBsfinder.getContentPane().add(btnExit);

    }

    /**
     * Columns are removed and added again in the stored order; "column" + i holds the model index
     * shown at view position i, and with nothing stored every column stays where it is.
     */
    private void setColumnOrder() {
        TableColumnModel columnModel = boardTable.getColumnModel();
        int columnCount = columnModel.getColumnCount();
        TableColumn[] column = new TableColumn[columnCount];

        setPrefsNode("table");

        // Remember current columns
        for (int i = 0; i < column.length; i++) {
            // The columns are kept by current position, which is still model order here, so
            // column[k] is the column of model index k.
            column[i] = columnModel.getColumn(i);
        }

        // Empty the column model
        while (columnModel.getColumnCount() > 0) {
            columnModel.removeColumn(columnModel.getColumn(0));
        }

        // Set current columns in order given in prefs
        for (int i = 0; i < column.length; i++) {
            // For example, a stored column1 = 2 and column2 = 1 show MAC before IP.
            columnModel.addColumn(column[prefs.getInt("column" + i, i)]);
        }
        setPrefsNode(null);
    }

    /**
     * Stores the model index at each view position, the format setColumnOrder reads back.
     */
    private void saveColumnOrder() {
        TableColumnModel columnModel = boardTable.getColumnModel();
        int columnCount = columnModel.getColumnCount();

        setPrefsNode("table");

        // Save table infos
        for (int i = 0; i < columnCount; i++) {
            prefs.putInt("column" + i, columnModel.getColumn(i).getModelIndex());
        }

        setPrefsNode(null);
    }

    /**
     * Reads "width" + i by view position, which equals the model index only because this runs
     * before setColumnOrder; a missing entry keeps the preferred width set in initialize.
     */
    private void setColumnWidth() {
        TableColumnModel columnModel = boardTable.getColumnModel();
        int columnCount = columnModel.getColumnCount();
        int w;

        setPrefsNode("table");

        for (int i = 0; i < columnCount; i++) {
            TableColumn column = columnModel.getColumn(i);
            w = prefs.getInt("width" + i, column.getPreferredWidth());
            column.setPreferredWidth(w);
        }
        setPrefsNode(null);
    }
    
    /**
     * Records the current width of each column, not its preferred width.
     */
    private void saveColumnWidth() {
        TableColumnModel columnModel = boardTable.getColumnModel();
        int columnCount = columnModel.getColumnCount();
        TableColumn[] column = new TableColumn[columnCount];

        setPrefsNode("table");

        // Save table infos
        for (int i = 0; i < column.length; i++) {
            column[i] = columnModel.getColumn(i);
        }
        for (int i = 0; i < column.length; i++) {
            // by model index: setColumnWidth() restores the widths before setColumnOrder()
            prefs.putInt("width" + column[i].getModelIndex(), column[i].getWidth());
        }
        setPrefsNode(null);
    }

    /**
     * Constant names are the strings stored under "app_method", so renaming one changes which
     * stored value main recognizes.
     */
    public enum AppMethod {

        http, snmp, locatorHttp, locatorSnmp;
    }
}
