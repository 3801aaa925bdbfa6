package com.prirelor.gui;

import com.prirelor.unit.Board;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.util.regex.PatternSyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class UserSetup extends JDialog {
	private static final long serialVersionUID = 1L;
	private static UserSetup dialog = null;
	private JPanel contentPane;
	private JTextField ftUser;
	private JPasswordField ftPassword1;
	private JPasswordField ftPassword2;

	/**
	 * Launch the Panel.
	 * 
	 * @param frame
	 * @param board
	 */
	public static void configDialog(JFrame frame, Board board) {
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
	 * 
	 * @param frame
	 * @param board
	 * @throws PatternSyntaxException 
	 */
	public UserSetup(JFrame frame, Board board) throws PatternSyntaxException {
		super(frame);

		StringBuilder str = new StringBuilder("boards/board_");
		String mac = board.getMacAsString();
		str.append(mac.replace(":", ""));
		BSFinder.setPrefsNode(str.toString());

		setTitle(BSFinder.resourceManager
				.getString("SnmpSetup.Communities.title"));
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
				BSFinder.prefs.put("username", ftUser.getText());
				BSFinder.prefs.put("password", password);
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
		ftPassword1.setText(BSFinder.prefs.get("password", "admin"));
		contentPane.add(ftPassword1);

		getRootPane().setDefaultButton(btnSet);

		JLabel lblPassword2 = new JLabel(
				BSFinder.resourceManager
						.getString("SnmpSetup.Communities.lblPassword2.text"));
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
		ftPassword2.setText(BSFinder.prefs.get("password", "admin"));
		contentPane.add(ftPassword2);
	}
}
