package com.prirelor.gui;

import com.prirelor.gui.renderer.BoardTableCellRenderer;
import com.prirelor.gui.renderer.InfoCellRenderer;
import com.prirelor.thread.FinderThread;
import com.prirelor.unit.Board;
import com.prirelor.utils.Constants;
import com.prirelor.utils.ResourceManager;
import com.prirelor.workers.BSFinderWorker;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.UnknownHostException;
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
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class BSFinder {

	public static ResourceManager resourceManager = ResourceManager.INSTANCE;
	public static Preferences prefs = Preferences.userRoot();

	private static ImageIcon[] arIcon = new ImageIcon[2];
	private static BSFinderWorker objWorker;
	private static Boolean bForceImageUpdate = false;

	private static Boolean bLogging = false;
	private static int logLevel = 1;

	private static FinderThread objFinder;

	private static BSFinder window = null;

	private JFrame frmBsfinder;
	private JTable table;
	private JCheckBoxMenuItem mntmLocate = null;
	private JMenuItem mntmBrowser = null;
	private JMenuItem mntmSwDownload = null;
	private JMenuItem mntmConfig = null;
	private JMenuItem mntmSnmpConfig = null;
	private JMenuItem mntmHistory = null;

	private DefaultTableModel defaultModel;

	public static void main(String[] args) {

		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("FORCE"))
					bForceImageUpdate = true;

				if (args[i].equals("LOG1")) {
					bLogging = true;
					logLevel = 1;
				}
				if (args[i].equals("LOG2")) {
					bLogging = true;
					logLevel = 2;
				}
			}
		}
		setPrefsNode("");

		EventQueue.invokeLater(() -> {
			try {
				window = new BSFinder();
				window.frmBsfinder.setVisible(true);

				objFinder = FinderThread.getInstance();
				objFinder.setGuiObject(window);

				objWorker = BSFinderWorker.getInstance();
				objWorker.setGuiObject(window);
				objWorker.setFinderObject(objFinder);

				try {
					objFinder.loadBoards();
				} catch (UnknownHostException | BackingStoreException e1) {
					e1.printStackTrace();
				}

				// Scan local network for boards:
				objFinder.rescanNetwork();

			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Create the application.
	 */
	public BSFinder() {
		initialize();
	}

	/**
	 * Writes output to stdout if logging is enabled for the given level
	 * 
	 * @param level
	 * @param s
	 */
	public static void log(int level, String s) {
		if (bLogging) {
			if (level >= logLevel) {
				System.out.println(s);
			}
		}
	}

	/**
	 * Returns instance of main window
	 * 
	 * @return the main window
	 */
	public static BSFinder getInstance() {
		return window;
	}

	public static FinderThread getFinder() {
		return objFinder;
	}

	/**
	 * Initialize the contents of the frame.
	 */
	@SuppressWarnings("serial")
	private void initialize() {

		URL imageURLgn = BSFinder.class.getResource("/images/gled.png");
		URL imageURLgr = BSFinder.class.getResource("/images/grled.png");

		if (imageURLgn != null && imageURLgr != null) {
			try {
				arIcon[0] = new ImageIcon(imageURLgr);
				arIcon[1] = new ImageIcon(imageURLgn);
			} catch (Exception e) {
				BSFinder.log(1, e.getLocalizedMessage());
			}
		} else {
			BSFinder.log(1, "Could not get image resources: Null-pointer!");
		}

		frmBsfinder = new JFrame();
		Image icon = new ImageIcon(BSFinder.class.getResource("/images/logo_small.gif")).getImage();
		frmBsfinder.setIconImage(icon);
		frmBsfinder.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				try {
					saveColumnWidth();
					// Window position and size
					saveWindowPos("window", frmBsfinder);
					// Column arrangement
					saveColumnOrder();
					// Cached devices
					objFinder.persistBoards();
					// All changes to Preferences
					prefs.flush();
				} catch (BackingStoreException e1) {
					System.err.println("Could not save Preferences");
				}
			}
		});
		frmBsfinder.setTitle(resourceManager.getString("bsFinder.frmBsfinder.title"));
		setWindowPos("window", frmBsfinder, 100, 100, 640, 480);
		frmBsfinder.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		SpringLayout springLayout = new SpringLayout();
		frmBsfinder.getContentPane().setLayout(springLayout);

		JLabel lblLabelLogo = new JLabel();
		lblLabelLogo.setPreferredSize(new Dimension(150, 90));

		lblLabelLogo.setIcon(new ImageIcon(BSFinder.class.getResource("/images/logo.gif")));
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
		springLayout.putConstraint(SpringLayout.WEST, btnErase, 10, SpringLayout.WEST, frmBsfinder.getContentPane());
		btnErase.addActionListener(event -> {
			objWorker.clearList();
			mntmLocate.setSelected(false);
		});
		frmBsfinder.getContentPane().add(btnErase);

		JScrollPane scrollPane = new JScrollPane();
		springLayout.putConstraint(SpringLayout.NORTH, btnErase, 5, SpringLayout.SOUTH, scrollPane);
		springLayout.putConstraint(SpringLayout.NORTH, scrollPane, 10, SpringLayout.SOUTH, lblLabelLogo);
		springLayout.putConstraint(SpringLayout.WEST, scrollPane, 5, SpringLayout.WEST, frmBsfinder.getContentPane());
		springLayout.putConstraint(SpringLayout.SOUTH, scrollPane, -35, SpringLayout.SOUTH, frmBsfinder.getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, scrollPane, -5, SpringLayout.EAST, frmBsfinder.getContentPane());

		frmBsfinder.getContentPane().add(scrollPane);

		// Table model, columnTypes to render ImageIcon columns as the
		// corresponding icon
		defaultModel = new DefaultTableModel(new Object[][] {}, new String[] { "L", resourceManager.getString("IP"), resourceManager.getString("MAC"),
				resourceManager.getString("bsFinder.tableModel.Version"), resourceManager.getString("DevName"), "R1", "R2", resourceManager.getString("bsFinder.tableModel.Power") }) {

			private static final long serialVersionUID = 1L;

			Class[] columnTypes = new Class[] { ImageIcon.class, String.class, String.class, String.class, String.class, ImageIcon.class, ImageIcon.class, String.class };

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}

			boolean[] columnEditables = new boolean[] { false, false, false, false, false, false, false, false };

			@Override
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		};

		table = new JTable();
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setFillsViewportHeight(true);
		table.setModel(defaultModel);
		table.getColumnModel().getColumn(0).setResizable(false);
		table.getColumnModel().getColumn(0).setPreferredWidth(15);
		table.getColumnModel().getColumn(0).setMaxWidth(15);
		table.getColumnModel().getColumn(0).setMinWidth(15);
		table.getColumnModel().getColumn(1).setPreferredWidth(150);
		table.getColumnModel().getColumn(2).setPreferredWidth(150);
		table.getColumnModel().getColumn(3).setPreferredWidth(100);
		table.getColumnModel().getColumn(4).setPreferredWidth(200);
		table.getColumnModel().getColumn(5).setResizable(false);
		table.getColumnModel().getColumn(5).setPreferredWidth(18);
		table.getColumnModel().getColumn(5).setMaxWidth(18);
		table.getColumnModel().getColumn(5).setMinWidth(18);
		table.getColumnModel().getColumn(6).setResizable(false);
		table.getColumnModel().getColumn(6).setPreferredWidth(18);
		table.getColumnModel().getColumn(6).setMaxWidth(18);
		table.getColumnModel().getColumn(6).setMinWidth(18);
		table.getColumnModel().getColumn(7).setPreferredWidth(60);
		// Background color for highlighting board
		table.setDefaultRenderer(String.class, new BoardTableCellRenderer());
		// Background color for highlighting network errors
		table.getColumnModel().getColumn(2).setCellRenderer(new InfoCellRenderer());

		setColumnWidth();
		setColumnOrder();

		scrollPane.setViewportView(table);

		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

				mntmSwDownload.setEnabled(false);
				mntmLocate.setEnabled(false);
				mntmBrowser.setEnabled(false);
				mntmConfig.setEnabled(false);
				mntmHistory.setEnabled(false);

				if (table.getSelectedRow() >= 0) {

					if (!objFinder.getBoard(table.getSelectedRow()).getIpAddr().getHostAddress().equals("0.0.0.0")) {
						// enable only if no download is running
						mntmSwDownload.setEnabled(!DownloadMultiple.isRunning());
					}

					// disable LOCATE and HISTORY for more than one board
					if (table.getSelectedRowCount() == 1) {

						// ImageIcon = null -> LED off
						if (((ImageIcon) table.getModel().getValueAt(table.getSelectedRow(), 0)) == null) {
							mntmLocate.setSelected(false);
						} else {
							mntmLocate.setSelected(true);
						}

						Board b = objFinder.getBoard(table.getSelectedRow());

						// only enable if online (=IP available and version > 0)
						if (!b.getIpAddr().getHostAddress().equals("0.0.0.0") && b.getVersion() != 0) {
							mntmLocate.setEnabled(true);
							mntmBrowser.setEnabled(true);
						}
						mntmConfig.setEnabled(true);

						// only enable if online and History inactive
						if (b.isActive() == true && b.isHistoryActive() == false) {
							mntmHistory.setEnabled(true);
						}
					}
				}
			}
		});
		addPopup(table, popupMenu);

		// LOCATE context menu item
		mntmLocate = new JCheckBoxMenuItem(resourceManager.getString("bsFinder.mntmLocate.text"));
		// add listener
		mntmLocate.addActionListener(event -> objWorker.startLocateTimer((String) table.getModel().getValueAt(table.getSelectedRow(), 1), table.getSelectedRow(),
				((JCheckBoxMenuItem) event.getSource()).getState()));
		popupMenu.add(mntmLocate);

		// BROWSER context menu item
		mntmBrowser = new JMenuItem(resourceManager.getString("bsFinder.mntmBrowser.text"));
		// add listener
		mntmBrowser.addActionListener(event -> objWorker.openBrowser(table.getSelectedRow()));
		popupMenu.add(mntmBrowser);

		// Download context menu item
		mntmSwDownload = new JMenuItem(resourceManager.getString("bsFinder.mntmSwDownload.text"));
		// add listener
		mntmSwDownload.addActionListener(event -> DownloadMultiple.downloadDialog(frmBsfinder, objFinder.getBoardList(table.getSelectedRows())));
		popupMenu.add(mntmSwDownload);

		// IP configuration context menu item
		mntmConfig = new JMenuItem(resourceManager.getString("bsFinder.mntmConfig.text"));
		// add listener
		mntmConfig.addActionListener(event -> {
			if (table.getSelectedRow() >= 0) {
				IpSetup.configDialog(frmBsfinder, objFinder, objFinder.getBoard(table.getSelectedRow()));
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		});
		popupMenu.add(mntmConfig);

		// History context menu item
		mntmHistory = new JMenuItem(resourceManager.getString("bsFinder.mntmHistory.text"));
		// add listener
		mntmHistory.addActionListener(event -> {
			if (table.getSelectedRow() >= 0) {
				new ChartWindow(objFinder.getBoard(table.getSelectedRow()));
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		});
		popupMenu.add(mntmHistory);

		// SNMP credentials context menu item
		mntmSnmpConfig = new JMenuItem(resourceManager.getString("bsFinder.mntmSnmpConfig.text"));
		// add listener
		mntmSnmpConfig.addActionListener(event -> {
			if (table.getSelectedRow() >= 0) {
				UserSetup.configDialog(frmBsfinder, objFinder.getBoard(table.getSelectedRow()));
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		});
		popupMenu.add(mntmSnmpConfig);

		JButton btnSearch = new JButton(resourceManager.getString("btnSearch.text"));
		// search button action listener
		btnSearch.addActionListener(event -> objWorker.discoverNetwork());
		springLayout.putConstraint(SpringLayout.NORTH, btnSearch, 5, SpringLayout.SOUTH, scrollPane);
		springLayout.putConstraint(SpringLayout.WEST, btnSearch, 15, SpringLayout.EAST, btnErase);
		frmBsfinder.getContentPane().add(btnSearch);

		JButton btnExit = new JButton(resourceManager.getString("btnExit.text"));
		// "Exit" action listener
		btnExit.addActionListener(event -> {
			try {
				saveColumnWidth();
				saveWindowPos("window", frmBsfinder);
				// Column arrangement
				saveColumnOrder();
				// Cached devices
				objFinder.persistBoards();
				// All changes to Preferences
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

	// Getter for table object:
	/**
	 * Returns the current JTable object
	 * 
	 * @return the table
	 */
	public JTable getTable() {
		return table;
	}

	// Set LED of corresponding board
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
		if (table.getModel().getRowCount() > row) {
			table.getModel().setValueAt(icon, row, column);
		}
	}

	// Set power value for corresponding board
	public void setPowerValue(int row, String power) {
		if (table.getModel().getRowCount() > row) {
			table.getModel().setValueAt(power, row, 7);
		}
	}

	// Public method to rescan network:
	/**
	 * Starts new discovery Thread
	 */
	public void rescanNetwork() {
		objFinder.rescanNetwork();
	}

	// Mouse events on table
	private static void addPopup(Component component, final JPopupMenu popup) {

		component.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {

				JTable table = (JTable) e.getSource();
				Point p = e.getPoint();

				int row = table.rowAtPoint(p);

				if (e.getButton() == MouseEvent.BUTTON3) {

					boolean b = false;

					// Selection changes only if row is not selected:
					// -> allows multi-selection with right-click
					for (int i : table.getSelectedRows()) {
						if (i == row) {
							b = true;
							break;
						}
					}
					if (!b) {
						table.clearSelection();
						table.changeSelection(row, 0, true, false);
					}
					showMenu(e);
					// Double click on a row opens default browser:
				} else if (e.getClickCount() == 2) {

					int column = table.columnAtPoint(p);

					if (column == 5 || column == 6) {

						// Get selected board:
						Board b = objFinder.getBoard(row);

						// and toggle relay if active:
						if (b.isActive()) {

							// and only if the relay icon in the table is set:
							Object icon = table.getModel().getValueAt(row, column);

							if (icon != null) {
								// pause
								b.getHttpWorker().pause();
								b.getHttpWorker().toggleRelay(column);
								// resume
								b.getHttpWorker().resume();
							}
						}
					} else {
						objWorker.openBrowser(row);
					}
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					showMenu(e);
			}

			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	/**
	 * Sets column order for JTable
	 */
	private void setColumnOrder() {

		TableColumnModel columnModel = table.getColumnModel();
		int columnCount = columnModel.getColumnCount();
		TableColumn[] column = new TableColumn[columnCount];

		setPrefsNode("table");

		for (int i = 0; i < column.length; i++) {
			column[i] = columnModel.getColumn(i);
		}

		while (columnModel.getColumnCount() > 0) {
			columnModel.removeColumn(columnModel.getColumn(0));
		}

		for (int i = 0; i < column.length; i++) {
			columnModel.addColumn(column[prefs.getInt("column" + i, i)]);
		}

		setPrefsNode(null);
	}

	/**
	 * Save column order
	 */
	private void saveColumnOrder() {

		TableColumnModel columnModel = table.getColumnModel();
		int columnCount = columnModel.getColumnCount();

		setPrefsNode("table");

		for (int i = 0; i < columnCount; i++) {
			prefs.putInt("column" + i, columnModel.getColumn(i).getModelIndex());
		}

		setPrefsNode(null);
	}

	/**
	 * Set column width
	 */
	private void setColumnWidth() {

		TableColumnModel columnModel = table.getColumnModel();
		int columnCount = columnModel.getColumnCount();

		setPrefsNode("table");

		for (int i = 0; i < columnCount; i++) {
			TableColumn column = columnModel.getColumn(i);
			int w = prefs.getInt("width" + i, column.getPreferredWidth());
			column.setPreferredWidth(w);
		}

		setPrefsNode(null);
	}

	/**
	 * Save column width
	 */
	private void saveColumnWidth() {

		TableColumnModel columnModel = table.getColumnModel();
		int columnCount = columnModel.getColumnCount();
		TableColumn[] column = new TableColumn[columnCount];

		setPrefsNode("table");

		for (int i = 0; i < column.length; i++) {
			column[i] = columnModel.getColumn(i);
		}

		for (int i = 0; i < column.length; i++) {
			prefs.putInt("width" + i, column[i].getWidth());
		}

		setPrefsNode(null);
	}

	/**
	 * Set window position and size.
	 * 
	 * @param node
	 * @param window
	 */
	static void setWindowPos(String node, JFrame window, int wndPosX, int wndPosY, int wndSizeX, int wndSizeY) {

		setPrefsNode(node);

		wndPosX = prefs.getInt("pos_x", wndPosX);
		wndPosY = prefs.getInt("pos_y", wndPosY);
		wndSizeX = prefs.getInt("size_x", wndSizeX);
		wndSizeY = prefs.getInt("size_y", wndSizeY);

		window.setBounds(wndPosX, wndPosY, wndSizeX, wndSizeY);

		setPrefsNode(null);
	}

	/**
	 * Store window position and size
	 * 
	 * @param node
	 * @param window
	 */
	static void saveWindowPos(String node, JFrame window) {

		setPrefsNode(node);

		if (window.getExtendedState() != JFrame.MAXIMIZED_BOTH) {
			prefs.putInt("pos_x", window.getX());
			prefs.putInt("pos_y", window.getY());
			prefs.putInt("size_x", window.getWidth());
			prefs.putInt("size_y", window.getHeight());
		}

		setPrefsNode(null);
	}

	/**
	 * Returns whether a firmware image update is forced
	 * 
	 * @return true if forced
	 */
	public static Boolean getbForceImageUpdate() {
		return bForceImageUpdate;
	}

	/**
	 * Sets node for preferences; the top node is /bs_finder
	 * 
	 * @param node Name of a subnode of /bs_finder; null or an empty
	 *         string leaves the current node unchanged
	 */
	public static void setPrefsNode(String node) {
		if (node != null && !node.isEmpty()) {
			BSFinder.prefs = BSFinder.prefs.node("/bs_finder/" + node);
		}
	}

	/**
	 * 
	 * @param node Node to remove from Preferences
	 */
	public static void clearPrefsNode(String node) {
		if (node != null && !node.isEmpty()) {
			BSFinder.prefs = BSFinder.prefs.node("/bs_finder/" + node);
			try {
				prefs.removeNode();
				prefs.flush();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
		}
		prefs = Preferences.userRoot();
		setPrefsNode(null);
	}

}
