/*
 * Builds and runs a modal Swing dialog for editing device login credentials, in one of two layouts
 * chosen by the constructor. The row-based layout edits the boards of the selected table rows in a
 * local panel, and the default values kept in the "settings" preferences node in a global panel.
 * The single-board layout edits only a username and password, saving them to that board and to a
 * preferences node keyed by its MAC address. Each password is typed twice and must match before
 * anything is written. The static configDialog methods build the dialog, make it modal and show
 * it, and the Set and Cancel paths close it by hiding it and then dispatching WINDOW_CLOSING.
 */
package com.prirelor.gui;

import com.prirelor.thread.FinderThread;
import com.prirelor.unit.Board;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * ====================================================================
 * This class is the editing panel to set the user credentials and
 * SNMP communities for devices
 * ====================================================================
 **/

public class UserSetup extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the most recent dialog built by either configDialog method; each call replaces it.
	 */
	private static UserSetup dialog = null;
	/**
	 * Set only by the row-based configDialog. The row-based constructor and its Set handler read
	 * boards through it, so that entry point has to run before the constructor does.
	 */
	private static FinderThread objFinder = null;

	private JPanel contentPane;
	/**
	 * Fields ending in Loc edit the selected boards and fields ending in Glob edit the "settings"
	 * preferences node. The three unsuffixed fields belong to the single-board constructor and
	 * stay null in the row-based one.
	 */
	private JTextField ftUserLoc;
	private JPasswordField ftPassword1Loc;
	private JPasswordField ftPassword2Loc;
	private JTextField ftUserGlob;
	private JPasswordField ftPassword1Glob;
	private JPasswordField ftPassword2Glob;
	private JTextField ftRdCommLoc;
	private JTextField ftRdCommGlob;
	private JTextField ftWrCommLoc;
	private JTextField ftWrCommGlob;
	private JTextField ftUser;
	private JPasswordField ftPassword1;
	private JPasswordField ftPassword2;

	/**
	 * Launch the Configuration panel.
	 * This dialog needs to be activated from the main window.
	 */
	public static void configDialog(JFrame frame, final int[] selectedRows) {
		// Assigned before the dialog is built, because the constructor looks up the first selected
		// board through this instance.
		objFinder = FinderThread.getInstance();

		try	{
			// Create dialog
			dialog = new UserSetup(frame, selectedRows);
			// Position dialog on screen (near main frame)
			final Dimension dim = dialog.getSize();
			final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			final Point pos = frame.getLocationOnScreen();
			// The dialog starts 20 pixels right of and below the frame's top-left corner. It is
			// then pulled back on any axis where it would run past the screen.
			pos.x += 20; pos.y += 20;
			if (pos.x + dim.getWidth() > screen.getWidth()) {
				// This works out to screenWidth minus dialogWidth. For example, with a 1920-wide
				// screen and a frame at x 1600, pos.x is 1620, and 1620 + 496 = 2116 overflows. So
				// pos.x becomes 1620 - 196 = 1424, and the right edge lands exactly at 1920.
				pos.x = (int) (pos.x - (pos.x + dim.getWidth() - screen.getWidth()));
			}
			if (pos.y + dim.getHeight() > screen.getHeight()) {
				pos.y = (int) (pos.y - (pos.y + dim.getHeight() - screen.getHeight()));
			}
			dialog.setLocation(pos);
			// With DISPOSE_ON_CLOSE, the WINDOW_CLOSING event that the Set and Cancel handlers
			// dispatch disposes the dialog rather than only hiding it.
			dialog.setDefaultCloseOperation(
					WindowConstants.DISPOSE_ON_CLOSE);
			// Because the dialog is modal, setVisible(true) blocks until it is closed, so
			// configDialog returns only after the user leaves the dialog.
			dialog.setModal(true);
			dialog.setVisible(true);
		}
		catch (Exception e)	{
			// A failure while building or showing the dialog is only printed, and the caller is
			// not told about it.
			e.printStackTrace();
		}
	}

	/**
	 * Launch the Panel.
	 * 
	 * @param frame
	 * @param board
	 */
	public static void configDialog(JFrame frame, Board board) {
		// Unlike the row-based variant, this one does not reposition the dialog, so it keeps the
		// 100,100 location from setBounds. It also never sets objFinder.
		try {
			dialog = new UserSetup(frame, board);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setModal(true);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public UserSetup(JFrame frame, final int[] selectedRows) throws PatternSyntaxException {
		super(frame);
		// Only the first selected row prefills the local fields, while Set later writes the same
		// values to every selected row. With an empty selection, board stays null, and the local
		// panel and its fields are disabled and left empty.
		Board board = null;
		if (selectedRows.length > 0) board = objFinder.getBoard(selectedRows[0]);
		setTitle(BSFinder.resourceManager.getString("DevSetup.Panel.title"));
		// configDialog reads this 496 by 525 size back for its screen clamp and replaces the
		// 100,100 position.
		setBounds(100, 100, 496, 525);
		this.contentPane = new JPanel();
		this.contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		SpringLayout sl_contentPane = new SpringLayout();
		this.contentPane.setLayout(sl_contentPane);
		final JLabel lblLogo = new JLabel("");
		lblLogo.setFocusable(false);
		lblLogo.setFocusTraversalKeysEnabled(false);
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblLogo, 10, SpringLayout.NORTH, this.contentPane);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblLogo, 10, SpringLayout.WEST, this.contentPane);
		lblLogo.setIcon(new ImageIcon(UserSetup.class.getResource("/images/logo_small.gif")));
		this.contentPane.add(lblLogo);
		// ================= Note label =========================
		final JLabel lblNote = new JLabel(BSFinder.resourceManager.getString("DevSetup.Panel.note"));
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblNote, 15, SpringLayout.NORTH, this.contentPane);
		// The note label starts 160 pixels right of the logo's west edge and stretches to 20
		// pixels short of the right side.
		sl_contentPane.putConstraint(SpringLayout.WEST, lblNote, 160, SpringLayout.WEST, lblLogo);
		sl_contentPane.putConstraint(SpringLayout.EAST, lblNote, -20, SpringLayout.EAST, this.contentPane);
		this.contentPane.add(lblNote);
		// ================= Local settings panel =========================
		final JPanel panLocalSet = new JPanel();
		sl_contentPane.putConstraint(SpringLayout.WEST, panLocalSet, 10, SpringLayout.WEST, this.contentPane);
		// The local panel spans from 30 to 175 pixels below the logo, which makes it 145 pixels
		// tall for its five label rows.
		sl_contentPane.putConstraint(SpringLayout.SOUTH, panLocalSet, 175, SpringLayout.SOUTH, lblLogo);
		sl_contentPane.putConstraint(SpringLayout.EAST, panLocalSet, -10, SpringLayout.EAST, this.contentPane);
		sl_contentPane.putConstraint(SpringLayout.NORTH, panLocalSet, 30, SpringLayout.SOUTH, lblLogo);
		panLocalSet.setBorder(new TitledBorder(null, BSFinder.resourceManager.getString("DevSetup.Local.text"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panLocalSet.setFocusTraversalKeysEnabled(false);
		panLocalSet.setFocusable(false);
		// Disabling follows the board lookup above, so with no selection every local label and
		// field is greyed out, not just the panel.
		panLocalSet.setEnabled(board != null);
		this.contentPane.add(panLocalSet);
		final SpringLayout sl_panLocalSet = new SpringLayout();
		panLocalSet.setLayout(sl_panLocalSet);
		final JLabel lblUserLoc = new JLabel(BSFinder.resourceManager.getString("DevSetup.Panel.lblUser.text"));
		sl_panLocalSet.putConstraint(SpringLayout.NORTH, lblUserLoc, 5, SpringLayout.NORTH, panLocalSet);
		sl_panLocalSet.putConstraint(SpringLayout.WEST, lblUserLoc, 5, SpringLayout.WEST, panLocalSet);
		lblUserLoc.setEnabled(board != null);
		panLocalSet.add(lblUserLoc);
		ftUserLoc = new JTextField();
		// Each field's top sits 4 pixels above its label's top, and its west edge is 150 pixels
		// from the label's west edge. Labels and fields therefore form two aligned columns, and
		// the same pattern repeats for every row of both panels.
		sl_panLocalSet.putConstraint(SpringLayout.NORTH, ftUserLoc, -4, SpringLayout.NORTH, lblUserLoc);
		sl_panLocalSet.putConstraint(SpringLayout.WEST, ftUserLoc, 150, SpringLayout.WEST, lblUserLoc);
		sl_panLocalSet.putConstraint(SpringLayout.EAST, ftUserLoc, -5, SpringLayout.EAST, panLocalSet);
		panLocalSet.add(ftUserLoc);
		ftUserLoc.setColumns(10);
		ftUserLoc.setEnabled(board != null);
		// Local values are prefilled from the board's getters, each called with true. The
		// username, both password fields and both communities use that same argument.
		if (board != null) ftUserLoc.setText(board.getUsername(true));
		// selectAll is queued with invokeLater so it runs after the focus change has been
		// processed. A caret placed by the click that gave focus would otherwise replace the
		// selection.
		ftUserLoc.addFocusListener(new FocusAdapter()	{
			public void focusGained(FocusEvent e)	{
				SwingUtilities.invokeLater(() -> ftUserLoc.selectAll());
			}
		});
		final JLabel lblPassword1Loc = new JLabel(BSFinder.resourceManager.getString("DevSetup.Panel.lblPassword1.text"));
		sl_panLocalSet.putConstraint(SpringLayout.NORTH, lblPassword1Loc, 10, SpringLayout.SOUTH, lblUserLoc);
		sl_panLocalSet.putConstraint(SpringLayout.WEST, lblPassword1Loc, 0, SpringLayout.WEST, lblUserLoc);
		lblPassword1Loc.setEnabled(board != null);
		panLocalSet.add(lblPassword1Loc);
		ftPassword1Loc = new JPasswordField();
		sl_panLocalSet.putConstraint(SpringLayout.NORTH, ftPassword1Loc, -4, SpringLayout.NORTH, lblPassword1Loc);
		sl_panLocalSet.putConstraint(SpringLayout.WEST, ftPassword1Loc, 150, SpringLayout.WEST, lblPassword1Loc);
		sl_panLocalSet.putConstraint(SpringLayout.EAST, ftPassword1Loc, -5, SpringLayout.EAST, panLocalSet);
		panLocalSet.add(ftPassword1Loc);
		ftPassword1Loc.setColumns(10);
		ftPassword1Loc.setEnabled(board != null);
		if (board != null) ftPassword1Loc.setText(board.getPassword(true));
		ftPassword1Loc.addFocusListener(new FocusAdapter()	{
			public void focusGained(FocusEvent e)	{
				SwingUtilities.invokeLater(() -> ftPassword1Loc.selectAll());
			}
		});
		final JLabel lblPassword2Loc = new JLabel(BSFinder.resourceManager.getString("DevSetup.Panel.lblPassword2.text"));
		sl_panLocalSet.putConstraint(SpringLayout.NORTH, lblPassword2Loc, 10, SpringLayout.SOUTH, lblPassword1Loc);
		sl_panLocalSet.putConstraint(SpringLayout.WEST, lblPassword2Loc, 0, SpringLayout.WEST, lblUserLoc);
		lblPassword2Loc.setEnabled(board != null);
		panLocalSet.add(lblPassword2Loc);
		ftPassword2Loc = new JPasswordField();
		sl_panLocalSet.putConstraint(SpringLayout.WEST, ftPassword2Loc, 150, SpringLayout.WEST, lblPassword2Loc);
		sl_panLocalSet.putConstraint(SpringLayout.EAST, ftPassword2Loc, -5, SpringLayout.EAST, panLocalSet);
		sl_panLocalSet.putConstraint(SpringLayout.NORTH, ftPassword2Loc, -4, SpringLayout.NORTH, lblPassword2Loc);
		panLocalSet.add(ftPassword2Loc);
		ftPassword2Loc.setColumns(10);
		ftPassword2Loc.setEnabled(board != null);
		// Both local password fields start with the same stored value, so the match check in the
		// Set handler passes when neither is edited.
		if (board != null) ftPassword2Loc.setText(board.getPassword(true));
		ftPassword2Loc.addFocusListener(new FocusAdapter()	{
			public void focusGained(FocusEvent e)	{
				SwingUtilities.invokeLater(() -> ftPassword2Loc.selectAll());
			}
		});
		final JLabel lblRdCommLoc = new JLabel("SNMP read community");
		sl_panLocalSet.putConstraint(SpringLayout.NORTH, lblRdCommLoc, 10, SpringLayout.SOUTH, lblPassword2Loc);
		sl_panLocalSet.putConstraint(SpringLayout.WEST, lblRdCommLoc, 5, SpringLayout.WEST, panLocalSet);
		lblRdCommLoc.setEnabled(board != null);
		panLocalSet.add(lblRdCommLoc);
		ftRdCommLoc = new JTextField();
		sl_panLocalSet.putConstraint(SpringLayout.WEST, ftRdCommLoc, 150, SpringLayout.WEST, lblRdCommLoc);
		sl_panLocalSet.putConstraint(SpringLayout.EAST, ftRdCommLoc, -5, SpringLayout.EAST, panLocalSet);
		sl_panLocalSet.putConstraint(SpringLayout.NORTH, ftRdCommLoc, -4, SpringLayout.NORTH, lblRdCommLoc);
		panLocalSet.add(ftRdCommLoc);
		ftRdCommLoc.setColumns(10);
		ftRdCommLoc.setEnabled(board != null);
		if (board != null) ftRdCommLoc.setText(board.getSnmpRdCommunity(true));
		ftRdCommLoc.addFocusListener(new FocusAdapter()	{
			public void focusGained(FocusEvent e)	{
				SwingUtilities.invokeLater(() -> ftRdCommLoc.selectAll());
			}
		});
		final JLabel lblWrCommLoc = new JLabel("SNMP write community");
		sl_panLocalSet.putConstraint(SpringLayout.NORTH, lblWrCommLoc, 10, SpringLayout.SOUTH, lblRdCommLoc);
		sl_panLocalSet.putConstraint(SpringLayout.WEST, lblWrCommLoc, 5, SpringLayout.WEST, panLocalSet);
		lblWrCommLoc.setEnabled(board != null);
		panLocalSet.add(lblWrCommLoc);
		ftWrCommLoc = new JTextField();
		sl_panLocalSet.putConstraint(SpringLayout.NORTH, ftWrCommLoc, -4, SpringLayout.NORTH, lblWrCommLoc);
		sl_panLocalSet.putConstraint(SpringLayout.WEST, ftWrCommLoc, 150, SpringLayout.WEST, lblWrCommLoc);
		sl_panLocalSet.putConstraint(SpringLayout.EAST, ftWrCommLoc, -5, SpringLayout.EAST, panLocalSet);
		panLocalSet.add(ftWrCommLoc);
		ftWrCommLoc.setColumns(10);
		ftWrCommLoc.setEnabled(board != null);
		if (board != null) ftWrCommLoc.setText(board.getSnmpWrCommunity(true));
		ftWrCommLoc.addFocusListener(new FocusAdapter()	{
			public void focusGained(FocusEvent e)	{
				SwingUtilities.invokeLater(() -> ftWrCommLoc.selectAll());
			}
		});
		// ================= Global settings panel =========================
		BSFinder.setPrefsNode("settings");
		final JPanel panGlobalSet = new JPanel();
		sl_contentPane.putConstraint(SpringLayout.WEST, panGlobalSet, 10, SpringLayout.WEST, this.contentPane);
		// The global panel starts 15 pixels below the local panel and ends 160 below it, which
		// makes it 145 pixels tall like the local one.
		sl_contentPane.putConstraint(SpringLayout.SOUTH, panGlobalSet, 160, SpringLayout.SOUTH, panLocalSet);
		sl_contentPane.putConstraint(SpringLayout.EAST, panGlobalSet, -10, SpringLayout.EAST, this.contentPane);
		sl_contentPane.putConstraint(SpringLayout.NORTH, panGlobalSet, 15, SpringLayout.SOUTH, panLocalSet);
		panGlobalSet.setBorder(new TitledBorder(null, BSFinder.resourceManager.getString("DevSetup.Global.text"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panGlobalSet.setFocusTraversalKeysEnabled(false);
		panGlobalSet.setFocusable(false);
		this.contentPane.add(panGlobalSet);
		final SpringLayout sl_panGlobalSet = new SpringLayout();
		panGlobalSet.setLayout(sl_panGlobalSet);
		final JLabel lblUserGlob = new JLabel(BSFinder.resourceManager.getString("DevSetup.Panel.lblUser.text"));
		sl_panGlobalSet.putConstraint(SpringLayout.NORTH, lblUserGlob, 5, SpringLayout.NORTH, panGlobalSet);
		sl_panGlobalSet.putConstraint(SpringLayout.WEST, lblUserGlob, 5, SpringLayout.WEST, panGlobalSet);
		panGlobalSet.add(lblUserGlob);
		ftUserGlob = new JTextField();
		sl_panGlobalSet.putConstraint(SpringLayout.NORTH, ftUserGlob, -4, SpringLayout.NORTH, lblUserGlob);
		sl_panGlobalSet.putConstraint(SpringLayout.WEST, ftUserGlob, 150, SpringLayout.WEST, lblUserGlob);
		sl_panGlobalSet.putConstraint(SpringLayout.EAST, ftUserGlob, -5, SpringLayout.EAST, panGlobalSet);
		panGlobalSet.add(ftUserGlob);
		ftUserGlob.setColumns(10);
		ftUserGlob.setText(BSFinder.prefs.get("username", "admin"));
		ftUserGlob.addFocusListener(new FocusAdapter()	{
			public void focusGained(FocusEvent e)	{
				SwingUtilities.invokeLater(() -> ftUserGlob.selectAll());
			}
		});
		final JLabel lblPassword1Glob = new JLabel(BSFinder.resourceManager.getString("DevSetup.Panel.lblPassword1.text"));
		sl_panGlobalSet.putConstraint(SpringLayout.NORTH, lblPassword1Glob, 10, SpringLayout.SOUTH, lblUserGlob);
		sl_panGlobalSet.putConstraint(SpringLayout.WEST, lblPassword1Glob, 0, SpringLayout.WEST, lblUserGlob);
		panGlobalSet.add(lblPassword1Glob);
		ftPassword1Glob = new JPasswordField();
		sl_panGlobalSet.putConstraint(SpringLayout.NORTH, ftPassword1Glob, -4, SpringLayout.NORTH, lblPassword1Glob);
		sl_panGlobalSet.putConstraint(SpringLayout.WEST, ftPassword1Glob, 150, SpringLayout.WEST, lblPassword1Glob);
		sl_panGlobalSet.putConstraint(SpringLayout.EAST, ftPassword1Glob, -5, SpringLayout.EAST, panGlobalSet);
		panGlobalSet.add(ftPassword1Glob);
		ftPassword1Glob.setColumns(10);
		ftPassword1Glob.setText(BSFinder.prefs.get("password", "admin"));
		ftPassword1Glob.addFocusListener(new FocusAdapter()	{
			public void focusGained(FocusEvent e)	{
				SwingUtilities.invokeLater(() -> ftPassword1Glob.selectAll());
			}
		});
		final JLabel lblPassword2Glob = new JLabel(BSFinder.resourceManager.getString("DevSetup.Panel.lblPassword2.text"));
		sl_panGlobalSet.putConstraint(SpringLayout.NORTH, lblPassword2Glob, 10, SpringLayout.SOUTH, lblPassword1Glob);
		sl_panGlobalSet.putConstraint(SpringLayout.WEST, lblPassword2Glob, 0, SpringLayout.WEST, lblUserGlob);
		panGlobalSet.add(lblPassword2Glob);
		ftPassword2Glob = new JPasswordField();
		sl_panGlobalSet.putConstraint(SpringLayout.WEST, ftPassword2Glob, 150, SpringLayout.WEST, lblPassword2Glob);
		sl_panGlobalSet.putConstraint(SpringLayout.EAST, ftPassword2Glob, -5, SpringLayout.EAST, panGlobalSet);
		sl_panGlobalSet.putConstraint(SpringLayout.NORTH, ftPassword2Glob, -4, SpringLayout.NORTH, lblPassword2Glob);
		panGlobalSet.add(ftPassword2Glob);
		ftPassword2Glob.setColumns(10);
		// Both global password fields read the same "password" key, so they match until the user
		// edits one.
		ftPassword2Glob.setText(BSFinder.prefs.get("password", "admin"));
		ftPassword2Glob.addFocusListener(new FocusAdapter()	{
			public void focusGained(FocusEvent e)	{
				SwingUtilities.invokeLater(() -> ftPassword2Glob.selectAll());
			}
		});
		final JLabel lblRdCommGlob = new JLabel("SNMP read community");
		sl_panGlobalSet.putConstraint(SpringLayout.NORTH, lblRdCommGlob, 10, SpringLayout.SOUTH, lblPassword2Glob);
		sl_panGlobalSet.putConstraint(SpringLayout.WEST, lblRdCommGlob, 0, SpringLayout.WEST, lblUserGlob);
		panGlobalSet.add(lblRdCommGlob);
		ftRdCommGlob = new JTextField();
		sl_panGlobalSet.putConstraint(SpringLayout.WEST, ftRdCommGlob, 150, SpringLayout.WEST, lblRdCommGlob);
		sl_panGlobalSet.putConstraint(SpringLayout.EAST, ftRdCommGlob, -5, SpringLayout.EAST, panGlobalSet);
		sl_panGlobalSet.putConstraint(SpringLayout.NORTH, ftRdCommGlob, -4, SpringLayout.NORTH, lblRdCommGlob);
		panGlobalSet.add(ftRdCommGlob);
		ftRdCommGlob.setColumns(10);
		ftRdCommGlob.setText(BSFinder.prefs.get("snmp_rd_community", "public"));
		ftRdCommGlob.addFocusListener(new FocusAdapter()	{
			public void focusGained(FocusEvent e)	{
				SwingUtilities.invokeLater(() -> ftRdCommGlob.selectAll());
			}
		});
		final JLabel lblWrCommGlob = new JLabel("SNMP write community");
		sl_panGlobalSet.putConstraint(SpringLayout.NORTH, lblWrCommGlob, 10, SpringLayout.SOUTH, ftRdCommGlob);
		sl_panGlobalSet.putConstraint(SpringLayout.WEST, lblWrCommGlob, 0, SpringLayout.WEST, lblUserGlob);
		panGlobalSet.add(lblWrCommGlob);
		ftWrCommGlob = new JTextField();
		sl_panGlobalSet.putConstraint(SpringLayout.NORTH, ftWrCommGlob, -4, SpringLayout.NORTH, lblWrCommGlob);
		sl_panGlobalSet.putConstraint(SpringLayout.WEST, ftWrCommGlob, 150, SpringLayout.WEST, lblWrCommGlob);
		sl_panGlobalSet.putConstraint(SpringLayout.EAST, ftWrCommGlob, -5, SpringLayout.EAST, panGlobalSet);
		panGlobalSet.add(ftWrCommGlob);
		ftWrCommGlob.setColumns(10);
		ftWrCommGlob.setText(BSFinder.prefs.get("snmp_wr_community", "private"));
		ftWrCommGlob.addFocusListener(new FocusAdapter()	{
			public void focusGained(FocusEvent e)	{
				SwingUtilities.invokeLater(() -> ftWrCommGlob.selectAll());
			}
		});
		final JButton btnCancel = new JButton(BSFinder.resourceManager.getString("btnCancel.text"));
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnCancel, -10, SpringLayout.SOUTH, this.contentPane);
		sl_contentPane.putConstraint(SpringLayout.EAST, btnCancel, -10, SpringLayout.EAST, this.contentPane);
		// The dialog is hidden first, then sent a closing event. configDialog's DISPOSE_ON_CLOSE
		// turns that event into disposal, and setModal's blocking call in configDialog returns.
		btnCancel.addActionListener(event -> {
			setVisible(false);
			dispatchEvent(new WindowEvent(this,
					WindowEvent.WINDOW_CLOSING));
		});
		this.contentPane.add(btnCancel);
		// Performs the same close sequence as Cancel, but is reached from the Escape key.
		Action escapeAction = new AbstractAction()	{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)	{
				setVisible(false);
				dispatchEvent(new WindowEvent(UserSetup.this,
						WindowEvent.WINDOW_CLOSING));
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes Escape fire from whichever component in the dialog has
		// focus, not only from the Cancel button.
		btnCancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Esc");
		btnCancel.getActionMap().put("Esc", escapeAction);
		final JButton btnSet = new JButton(BSFinder.resourceManager.getString("btnSet.text"));
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnSet, -10, SpringLayout.SOUTH, this.contentPane);
		sl_contentPane.putConstraint(SpringLayout.EAST, btnSet, -10, SpringLayout.WEST, btnCancel);
		// Set validates both password pairs and writes nothing unless both match. It then applies
		// the local values to every selected board, stores the global values, and closes the
		// dialog.
		btnSet.addActionListener(event -> {
			// getPassword returns char arrays, which are turned into Strings so that equals
			// compares contents.
			String passwordLoc = new String(ftPassword1Loc.getPassword());
			String passwordChkLoc = new String(ftPassword2Loc.getPassword());
			String passwordGlob = new String(ftPassword1Glob.getPassword());
			String passwordChkGlob = new String(ftPassword2Glob.getPassword());

			// The local pair is checked first, so if both pairs differ only the local error
			// appears. Either error leaves the dialog open with nothing written.
			if (!(passwordLoc.equals(passwordChkLoc)))	{
				JOptionPane.showMessageDialog(contentPane, BSFinder.resourceManager.getString("DevSetup.message.diffPasswdLoc"),
						BSFinder.resourceManager.getString("DevSetup.message.error"), JOptionPane.ERROR_MESSAGE);
			}
			else if (!(passwordGlob.equals(passwordChkGlob)))	{
				JOptionPane.showMessageDialog(contentPane, BSFinder.resourceManager.getString("DevSetup.message.diffPasswdGlob"),
						BSFinder.resourceManager.getString("DevSetup.message.error"), JOptionPane.ERROR_MESSAGE);
			}
			else {
				// Every selected row receives the same four local values. With no selection the
				// loop is skipped, and only the global values below are stored.
				if (selectedRows.length > 0) {
					for (int i = 0; i < selectedRows.length; i++)	{
						Board devBoard = objFinder.getBoard(selectedRows[i]);
						devBoard.setUsername(ftUserLoc.getText());
						devBoard.setPassword(passwordLoc);
						devBoard.setSnmpRdCommunity(ftRdCommLoc.getText());
						devBoard.setSnmpWrCommunity(ftWrCommLoc.getText());
					}
				}
				// The shared preferences node is selected again before writing, so the global
				// values go to "settings" even if another node was selected while the dialog was
				// open.
				BSFinder.setPrefsNode("settings");
				BSFinder.prefs.put("username", ftUserGlob.getText());
				BSFinder.prefs.put("password", passwordGlob);
				BSFinder.prefs.put("snmp_rd_community", ftRdCommGlob.getText());
				BSFinder.prefs.put("snmp_wr_community", ftWrCommGlob.getText());
				// The dialog closes only on this successful path.
				setVisible(false);
				dispatchEvent(new WindowEvent(this,
						WindowEvent.WINDOW_CLOSING));
			}
		});
		this.contentPane.add(btnSet);
		// Pressing Enter in the dialog triggers Set.
		getRootPane().setDefaultButton(btnSet);
	}

	/**
	 * Create the dialog.
	 * 
	 * @param frame
	 * @param board
	 * @throws PatternSyntaxException 
	 */
	public UserSetup(JFrame frame, Board board) throws PatternSyntaxException {
		super(frame);

		// The per-board node path is built from the MAC with its colons removed. For example,
		// 00:1A:2B:3C:4D:5E becomes boards/board_001A2B3C4D5E.
		StringBuilder str = new StringBuilder("boards/board_");
		String mac = board.getMacAsString();
		str.append(mac.replace(":", ""));
		// The node is selected before the prefs reads below, so the username and password fields
		// show this board's stored values, or admin where none are stored.
		BSFinder.setPrefsNode(str.toString());

		setTitle(BSFinder.resourceManager
				.getString("SnmpSetup.Communities.title"));
		// This is shorter than the row-based layout because it has only three rows of fields.
		setBounds(100, 100, 496, 307);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		SpringLayout sl_contentPane = new SpringLayout();
		contentPane.setLayout(sl_contentPane);

		JLabel lblLogo = new JLabel("");
		lblLogo.setFocusable(false);
		lblLogo.setFocusTraversalKeysEnabled(false);
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblLogo, 10,
				SpringLayout.NORTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblLogo, 10,
				SpringLayout.WEST, contentPane);
		lblLogo.setIcon(new javax.swing.ImageIcon(UserSetup.class
				.getResource("/images/logo_small.gif")));
		contentPane.add(lblLogo);

		JLabel lblUser = new JLabel(BSFinder.resourceManager
				.getString("SnmpSetup.Communities.lblUser.text"));
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblUser, 28,
				SpringLayout.SOUTH, lblLogo);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblUser, 20,
				SpringLayout.WEST, contentPane);
		contentPane.add(lblUser);

		ftUser = new JTextField();
		// The field's bottom edge sits 3 pixels below its label's bottom, while its west edge is
		// fixed further down, relative to the repeat-password label.
		sl_contentPane.putConstraint(SpringLayout.SOUTH, ftUser, 3,
				SpringLayout.SOUTH, lblUser);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftUser, -10,
				SpringLayout.EAST, contentPane);
		ftUser.setText(BSFinder.prefs.get("username", "admin"));
		ftUser.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				SwingUtilities.invokeLater(() -> ftUser.selectAll());
			}
		});
		contentPane.add(ftUser);

		JButton btnCancel = new JButton(
				BSFinder.resourceManager.getString("btnCancel.text"));
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnCancel, -10,
				SpringLayout.SOUTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.EAST, btnCancel, -10,
				SpringLayout.EAST, contentPane);
		btnCancel.addActionListener((ActionEvent e) -> {
			setVisible(false);
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		});
		contentPane.add(btnCancel);

		JButton btnSet = new JButton(
				BSFinder.resourceManager.getString("btnSet.text"));
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnSet, -10,
				SpringLayout.SOUTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.EAST, btnSet, -10,
				SpringLayout.WEST, btnCancel);
		// The typed password and its repeat must match. Only then are the username and password
		// written, both to the board's preferences node and to the board object.
		btnSet.addActionListener((ActionEvent e) -> {
			String password = new String(ftPassword1.getPassword());

			String passwordChk = new String(ftPassword2.getPassword());
			if (!password.equals(passwordChk)) {
				JOptionPane
						.showMessageDialog(
								contentPane,
								BSFinder.resourceManager
										.getString("SnmpSetup.Communities.message.diffPasswd"),
								BSFinder.resourceManager
										.getString("SnmpSetup.Communities.message.Error"),
								JOptionPane.ERROR_MESSAGE);
			} else {
				// The same per-board node is selected again before writing, so the values land
				// under this board even if the shared node was switched while the dialog was open.
				BSFinder.setPrefsNode(str.toString());
				BSFinder.prefs.put("username", ftUser.getText());
				BSFinder.prefs.put("password", password);
				// The board object is updated along with the stored preferences, so the new
				// credentials take effect without reloading them.
				board.setUsername(ftUser.getText());
				board.setPassword(password);
				setVisible(false);
				dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			}
		});
		contentPane.add(btnSet);

		JLabel lblPassword1 = new JLabel(
				BSFinder.resourceManager
						.getString("SnmpSetup.Communities.lblPassword1.text"));
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblPassword1, 19,
				SpringLayout.SOUTH, lblUser);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblPassword1, 0,
				SpringLayout.WEST, lblUser);
		contentPane.add(lblPassword1);

		ftPassword1 = new JPasswordField();
		sl_contentPane.putConstraint(SpringLayout.SOUTH, ftPassword1, 3,
				SpringLayout.SOUTH, lblPassword1);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftPassword1, -10,
				SpringLayout.EAST, contentPane);
		// Both password fields are filled from the same key, so Set succeeds unchanged when the
		// user edits only the username.
		ftPassword1.setText(BSFinder.prefs.get("password", "admin"));
		contentPane.add(ftPassword1);

		// Pressing Enter triggers Set.
		getRootPane().setDefaultButton(btnSet);

		JLabel lblPassword2 = new JLabel(
				BSFinder.resourceManager
						.getString("SnmpSetup.Communities.lblPassword2.text"));
		// The west edges of all three fields are tied to 20 pixels past the repeat-password
		// label's right edge. The field column therefore starts after that label whatever its text
		// width is.
		sl_contentPane.putConstraint(SpringLayout.WEST, ftUser, 20,
				SpringLayout.EAST, lblPassword2);
		sl_contentPane.putConstraint(SpringLayout.WEST, ftPassword1, 20,
				SpringLayout.EAST, lblPassword2);
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblPassword2, 19,
				SpringLayout.SOUTH, lblPassword1);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblPassword2, 0,
				SpringLayout.WEST, lblUser);
		contentPane.add(lblPassword2);

		ftPassword2 = new JPasswordField();
		sl_contentPane.putConstraint(SpringLayout.WEST, ftPassword2, 20,
				SpringLayout.EAST, lblPassword2);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, ftPassword2, 3,
				SpringLayout.SOUTH, lblPassword2);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftPassword2, -10,
				SpringLayout.EAST, contentPane);
		// The repeat field starts equal to the first password field, keeping the match check
		// satisfied until one of them is changed.
		ftPassword2.setText(BSFinder.prefs.get("password", "admin"));
		contentPane.add(ftPassword2);
	}
}
