/*
 * Shows a small dialog where the user types a board address by hand; on Set it resolves the text
 * and passes the address to the application's finder through addManualToBoardList. configDialog
 * builds the dialog, places it near the parent frame and shows it without making it modal, so the
 * call returns at once. A failed lookup leaves the dialog open and shows the error text in red
 * under the field. A successful add or Cancel hides the dialog and sends it a window-closing
 * event, which disposes it.
 */
package com.prirelor.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class ManualAddBoard extends JDialog {
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private JTextField ftfIp = null;

	/**
	 * Opens a new dialog each time it is called, offset 20 px from the frame and clamped to the
	 * screen as in the IP setup dialog. Any exception is only printed.
	 */
	public static void configDialog(JFrame frame) {
		try {
			// The frame is used only for positioning; the dialog is built with no owner.
			ManualAddBoard dialog = new ManualAddBoard();
			Dimension dim = dialog.getSize();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			Point pos = frame.getLocationOnScreen();
			pos.x += 20;
			pos.y += 20;
			// Example: on a 1080 px screen, a dialog 282 px high that would start at y=900 is
			// moved up by 102, to y=798.
			if(pos.x + dim.getWidth() > screen.getWidth()) pos.x = (int) (pos.x - ((pos.x + dim.getWidth()) - screen.getWidth()));
			if(pos.y + dim.getHeight() > screen.getHeight()) pos.y = (int) (pos.y - ((pos.y + dim.getHeight()) - screen.getHeight()));
			dialog.setLocation(pos);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// The dialog is modeless, so this returns as soon as it is shown.
			dialog.setVisible(true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the dialog.
	 */
	public ManualAddBoard() {
		// The width 280 and height 282 set here are the size configDialog reads when it places the
		// dialog.
		setTitle(BSFinder.resourceManager.getString("ManualAddBoard.this.title"));
		setBounds(100, 100, 280, 282);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);

		SpringLayout sl_contentPane = new SpringLayout();
		contentPane.setLayout(sl_contentPane);

		JLabel lblLogo = new JLabel("");
		lblLogo.setFocusable(false);
		lblLogo.setFocusTraversalKeysEnabled(false);
		lblLogo.setIcon(new ImageIcon(ManualAddBoard.class.getResource("/images/logo_small.gif")));
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblLogo, 10, SpringLayout.NORTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblLogo, 10, SpringLayout.WEST, contentPane);
		contentPane.add(lblLogo);

		JLabel lblIp = new JLabel(BSFinder.resourceManager.getString("ManualAddBoard.lblIp"));
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblIp, 20, SpringLayout.SOUTH, lblLogo);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblIp, 10, SpringLayout.WEST, contentPane);
		sl_contentPane.putConstraint(SpringLayout.EAST, lblIp, 10, SpringLayout.EAST, contentPane);
		contentPane.add(lblIp);

		ftfIp = new JTextField();
		sl_contentPane.putConstraint(SpringLayout.NORTH, ftfIp, 6, SpringLayout.SOUTH, lblIp);
		sl_contentPane.putConstraint(SpringLayout.WEST, ftfIp, 10, SpringLayout.WEST, contentPane);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftfIp, -10, SpringLayout.EAST, contentPane);
		// The select-all is queued so it runs after the focus change has finished, leaving the
		// whole entry selected for replacement.
		ftfIp.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ftfIp.selectAll();
					}
				});
			}
		});
		contentPane.add(ftfIp);

		// Read-only, borderless and filled with the panel colour, so the red error text reads like
		// a label. It is anchored to span 50 px below the field.
		JTextArea textAreaError = new JTextArea();
		textAreaError.setLineWrap(true);
		textAreaError.setBorder(null);
		textAreaError.setBackground(UIManager.getColor("Panel.background"));
		textAreaError.setWrapStyleWord(true);
		textAreaError.setFont(new Font("Tahoma", Font.PLAIN, 11));
		textAreaError.setEditable(false);
		textAreaError.setForeground(Color.RED);
		sl_contentPane.putConstraint(SpringLayout.NORTH, textAreaError, 6, SpringLayout.SOUTH, ftfIp);
		sl_contentPane.putConstraint(SpringLayout.WEST, textAreaError, 10, SpringLayout.WEST, contentPane);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, textAreaError, 50, SpringLayout.SOUTH, ftfIp);
		sl_contentPane.putConstraint(SpringLayout.EAST, textAreaError, -10, SpringLayout.EAST, contentPane);
		contentPane.add(textAreaError);

		JButton btnCancel = new JButton(BSFinder.resourceManager.getString("btnCancel.text"));
		// Both buttons are anchored to the bottom of the pane, with Set placed 10 px left of
		// Cancel.
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnCancel, -5, SpringLayout.SOUTH, contentPane);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ManualAddBoard.this.setVisible(false);
				ManualAddBoard.this.dispatchEvent(new WindowEvent(ManualAddBoard.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		sl_contentPane.putConstraint(SpringLayout.EAST, btnCancel, -20, SpringLayout.EAST, contentPane);
		contentPane.add(btnCancel);

		JButton btnSet = new JButton(BSFinder.resourceManager.getString("btnSet.text"));
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnSet, -5, SpringLayout.SOUTH, contentPane);
		btnSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// InetAddress.getByName takes either a literal address or a host name, so a
					// name can cause a DNS lookup on the event thread. The dialog closes only when
					// the resolve succeeds.
					BSFinder.getFinder().addManualToBoardList(InetAddress.getByName(ftfIp.getText()));
					ManualAddBoard.this.setVisible(false);
					ManualAddBoard.this.dispatchEvent(new WindowEvent(ManualAddBoard.this, WindowEvent.WINDOW_CLOSING));
				} catch(UnknownHostException e1) {
					// On failure the message goes both to the dialog and to the log, and the
					// dialog stays open so the entry can be corrected.
					textAreaError.setText(e1.getLocalizedMessage());
					BSFinder.log(2, e1.getLocalizedMessage());
				}
			}
		});
		sl_contentPane.putConstraint(SpringLayout.EAST, btnSet, -10, SpringLayout.WEST, btnCancel);
		contentPane.add(btnSet);

		// Pressing Enter triggers Set.
		this.getRootPane().setDefaultButton(btnSet);

	}

}
