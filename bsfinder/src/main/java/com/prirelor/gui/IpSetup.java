/*
 * Shows a modal form for changing one board's network settings and hands the result to a
 * FinderThread. configDialog stores the finder and the new dialog in static fields, places the
 * dialog near the parent frame and blocks until it closes. The constructor builds the form with
 * SpringLayout and fills it from the Board. The two radio buttons call setState to enable or
 * disable the address fields. The Set button commits every field, turns the chosen mode into
 * addresses, and passes them with the port to sendConfig. Both buttons end by hiding the dialog
 * and sending it a window-closing event.
 */
package com.prirelor.gui;

import com.prirelor.thread.FinderThread;
import com.prirelor.unit.Board;
import com.prirelor.utils.PortFormatter;
import com.prirelor.utils.RegexFormatter;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class IpSetup extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Read by the radio-button listeners, which call setState through it. It is assigned once the
	 * constructor returns, which is before the dialog becomes visible and the buttons can be
	 * clicked.
	 */
	private static IpSetup dialog = null;
	/**
	 * Finder that receives the settings from the Set button; configDialog sets it before it builds
	 * the dialog.
	 */
	private static FinderThread objFinder = null;
	private static String regexIP="^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}"+ //$NON-NLS-1$
			                      "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"; //$NON-NLS-1$
	private JPanel contentPane;
	private JFormattedTextField ftfIp = null;
	private JFormattedTextField ftfNetmask = null;
	private JFormattedTextField ftfGateway = null;
	private JFormattedTextField ftfPort = null;

	/**
	 * Builds the dialog for the given board and shows it 20 px right of and below the frame's
	 * corner, pulled back so it stays on screen. Because the dialog is modal, this call does not
	 * return until the dialog closes. Any exception is only printed.
	 */
	public static void configDialog(JFrame frame, FinderThread finder, Board board) {
		try {
			objFinder = finder;
			dialog = new IpSetup(frame, board);
			Dimension dim = dialog.getSize();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			Point pos = frame.getLocationOnScreen();
			pos.x += 20;
			pos.y += 20;
			// Shifts the dialog left by exactly its overflow. For example, a frame at x=1500 gives
			// pos.x=1520, and with a width of 555 on a 1920 px screen the right edge would be
			// 2075, so pos.x becomes 1520-155=1365.
			if(pos.x + dim.getWidth() > screen.getWidth()) pos.x = (int) (pos.x - ((pos.x + dim.getWidth()) - screen.getWidth()));
			if(pos.y + dim.getHeight() > screen.getHeight()) pos.y = (int) (pos.y - ((pos.y + dim.getHeight()) - screen.getHeight()));
			dialog.setLocation(pos);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// Modal and DISPOSE_ON_CLOSE together mean setVisible blocks, and the window-closing
			// events sent by the buttons both end the block and dispose the dialog.
			dialog.setModal(true);
			dialog.setVisible(true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public IpSetup(JFrame frame, Board board) throws PatternSyntaxException {
		super(frame);
		setTitle(BSFinder.resourceManager.getString("IpSetup.this.title"));
		setBounds(100, 100, 530 + 25, 350);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		SpringLayout sl_contentPane = new SpringLayout();
		contentPane.setLayout(sl_contentPane);

		JLabel lblLogo = new JLabel("");
		lblLogo.setFocusable(false);
		lblLogo.setFocusTraversalKeysEnabled(false);
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblLogo, 10, SpringLayout.NORTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblLogo, 10, SpringLayout.WEST, contentPane);
		lblLogo.setIcon(new ImageIcon(IpSetup.class.getResource("/images/logo_small.gif")));
		contentPane.add(lblLogo);

		JPanel grpDevice = new JPanel();
		grpDevice.setFocusTraversalKeysEnabled(false);
		grpDevice.setFocusable(false);
		sl_contentPane.putConstraint(SpringLayout.WEST, grpDevice, 15, SpringLayout.EAST, lblLogo);
		sl_contentPane.putConstraint(SpringLayout.EAST, grpDevice, -20, SpringLayout.EAST, contentPane);
		sl_contentPane.putConstraint(SpringLayout.NORTH, grpDevice, 20, SpringLayout.NORTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, grpDevice, 80, SpringLayout.NORTH, contentPane);
		grpDevice.setBorder(new TitledBorder(null, BSFinder.resourceManager.getString("TagDevice"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		contentPane.add(grpDevice);
		SpringLayout sl_grpDevice = new SpringLayout();
		grpDevice.setLayout(sl_grpDevice);

		JLabel lblMacAddress = new JLabel(BSFinder.resourceManager.getString("IpSetup.lblMacAddress.text"));
		lblMacAddress.setFocusable(false);
		lblMacAddress.setFocusTraversalKeysEnabled(false);
		sl_grpDevice.putConstraint(SpringLayout.NORTH, lblMacAddress, 7, SpringLayout.NORTH, grpDevice);
		sl_grpDevice.putConstraint(SpringLayout.WEST, lblMacAddress, 10, SpringLayout.WEST, grpDevice);
		grpDevice.add(lblMacAddress);

		// Read-only display of the MAC address; it is not focusable, so Tab skips it.
		JFormattedTextField ftfMacAddress = new JFormattedTextField();
		ftfMacAddress.setFocusable(false);
		ftfMacAddress.setFocusTraversalKeysEnabled(false);
		sl_grpDevice.putConstraint(SpringLayout.WEST, ftfMacAddress, 10, SpringLayout.EAST, lblMacAddress);
		sl_grpDevice.putConstraint(SpringLayout.EAST, ftfMacAddress, -20, SpringLayout.EAST, grpDevice);
		sl_grpDevice.putConstraint(SpringLayout.SOUTH, ftfMacAddress, 0, SpringLayout.SOUTH, lblMacAddress);
		ftfMacAddress.setEditable(false);
		grpDevice.add(ftfMacAddress);

		JRadioButton rdbtnDhcp = new JRadioButton(BSFinder.resourceManager.getString("IpSetup.rdbtnDhcp.text"));
		sl_contentPane.putConstraint(SpringLayout.WEST, rdbtnDhcp, 20, SpringLayout.WEST, contentPane);
		sl_contentPane.putConstraint(SpringLayout.NORTH, rdbtnDhcp, 20, SpringLayout.SOUTH, lblLogo);
		// Choosing DHCP disables the three address fields. The port field stays editable in both
		// modes.
		rdbtnDhcp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setState(false);
			}
		});
		contentPane.add(rdbtnDhcp);

		JRadioButton rdbtnManual = new JRadioButton(BSFinder.resourceManager.getString("IpSetup.rdbtnManual.text"));
		rdbtnManual.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setState(true);
			}
		});
		sl_contentPane.putConstraint(SpringLayout.NORTH, rdbtnManual, 0, SpringLayout.NORTH, rdbtnDhcp);
		sl_contentPane.putConstraint(SpringLayout.WEST, rdbtnManual, 20, SpringLayout.EAST, rdbtnDhcp);
		contentPane.add(rdbtnManual);

		// The group makes the two modes mutually exclusive.
		ButtonGroup btnGroup = new ButtonGroup();
		btnGroup.add(rdbtnDhcp);
		btnGroup.add(rdbtnManual);

		/* Start IP Configuration */

		/* Ip Addr */
		JLabel lblIp = new JLabel(BSFinder.resourceManager.getString("IpSetup.lblIp.text"));
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblIp, 15, SpringLayout.SOUTH, rdbtnManual);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblIp, 20, SpringLayout.WEST, contentPane);
		contentPane.add(lblIp);

		RegexFormatter fmIp1 = new RegexFormatter("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
		fmIp1.setOverwriteMode(false);
		ftfIp = new JFormattedTextField(fmIp1);
		ftfIp.setToolTipText(BSFinder.resourceManager.getString("IpSetup.ftfIp.tooltipText"));
		ftfIp.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// The select-all is queued on the event thread rather than run at once, so it
				// happens after the focus change in progress has finished and the whole text ends
				// up selected.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ftfIp.selectAll();
					}
				});
			}
		});
		sl_contentPane.putConstraint(SpringLayout.NORTH, ftfIp, 0, SpringLayout.NORTH, lblIp);
		sl_contentPane.putConstraint(SpringLayout.WEST, ftfIp, 73, SpringLayout.EAST, lblIp);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftfIp, -20, SpringLayout.EAST, contentPane);
		contentPane.add(ftfIp);

		/* Netmask */
		JLabel lblNetmask = new JLabel(BSFinder.resourceManager.getString("IpSetup.lblNetmask.text"));
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblNetmask, 10, SpringLayout.SOUTH, lblIp);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblNetmask, 20, SpringLayout.WEST, contentPane);
		contentPane.add(lblNetmask);

		// Accepts either a dotted mask or a prefix written as "/N" with N from 1 to 31. The Set
		// button turns the prefix form into a dotted mask.
		RegexFormatter fmIp2 = new RegexFormatter("(^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$)|(^/([1-9]|[12][0-9]|3[01])$)");
		fmIp2.setOverwriteMode(false);
		ftfNetmask = new JFormattedTextField(fmIp2);
		ftfNetmask.setToolTipText(BSFinder.resourceManager.getString("IpSetup.ftfNetmask.tooltipText"));
		ftfNetmask.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ftfNetmask.selectAll();
					}
				});
			}
		});
		sl_contentPane.putConstraint(SpringLayout.NORTH, ftfNetmask, 0, SpringLayout.NORTH, lblNetmask);
		sl_contentPane.putConstraint(SpringLayout.WEST, ftfNetmask, 0, SpringLayout.WEST, ftfIp);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftfNetmask, 0, SpringLayout.EAST, ftfIp);
		contentPane.add(ftfNetmask);

		/* Gateway */
		JLabel lblGateway = new JLabel(BSFinder.resourceManager.getString("IpSetup.lblGateway.text"));
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblGateway, 10, SpringLayout.SOUTH, lblNetmask);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblGateway, 20, SpringLayout.WEST, contentPane);
		contentPane.add(lblGateway);

		RegexFormatter fmIp3 = new RegexFormatter("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
		fmIp3.setOverwriteMode(false);
		ftfGateway = new JFormattedTextField(fmIp3);
		ftfGateway.setToolTipText(BSFinder.resourceManager.getString("IpSetup.ftfGateway.tooltipText"));
		ftfGateway.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ftfGateway.selectAll();
					}
				});
			}
		});
		sl_contentPane.putConstraint(SpringLayout.NORTH, ftfGateway, 0, SpringLayout.NORTH, lblGateway);
		sl_contentPane.putConstraint(SpringLayout.WEST, ftfGateway, 0, SpringLayout.WEST, ftfIp);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftfGateway, 0, SpringLayout.EAST, ftfIp);
		contentPane.add(ftfGateway);

		/* Port */
		JLabel lblHttpPort = new JLabel(BSFinder.resourceManager.getString("IpSetup.lblHttpPort.text"));
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblHttpPort, 10, SpringLayout.SOUTH, lblGateway);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblHttpPort, 20, SpringLayout.WEST, contentPane);
		contentPane.add(lblHttpPort);

		// The port field uses its own formatter; its value is read back as text and parsed as an
		// int on Set.
		PortFormatter fmPort = new PortFormatter();
		fmPort.setOverwriteMode(false);
		ftfPort = new JFormattedTextField(fmPort);
		ftfPort.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ftfPort.selectAll();
					}
				});
			}
		});

		sl_contentPane.putConstraint(SpringLayout.NORTH, ftfPort, 0, SpringLayout.NORTH, lblHttpPort);
		sl_contentPane.putConstraint(SpringLayout.WEST, ftfPort, 0, SpringLayout.WEST, ftfIp);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftfPort, 0, SpringLayout.EAST, ftfIp);
		contentPane.add(ftfPort);

		/* End IP Configuration */

		JButton btnCancel = new JButton(BSFinder.resourceManager.getString("btnCancel.text"));
		sl_contentPane.putConstraint(SpringLayout.NORTH, btnCancel, 35, SpringLayout.SOUTH, ftfPort);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnCancel, 58, SpringLayout.SOUTH, ftfPort);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hiding first and then sending WINDOW_CLOSING lets the DISPOSE_ON_CLOSE setting
				// dispose the dialog, which releases a configDialog caller blocked on it.
				IpSetup.this.setVisible(false);
				IpSetup.this.dispatchEvent(new WindowEvent(IpSetup.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		sl_contentPane.putConstraint(SpringLayout.EAST, btnCancel, -20, SpringLayout.EAST, contentPane);
		contentPane.add(btnCancel);

		JButton btnSet = new JButton(BSFinder.resourceManager.getString("btnSet.text"));
		sl_contentPane.putConstraint(SpringLayout.NORTH, btnSet, 35, SpringLayout.SOUTH, ftfPort);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnSet, 58, SpringLayout.SOUTH, ftfPort);
		sl_contentPane.putConstraint(SpringLayout.EAST, btnSet, -10, SpringLayout.WEST, btnCancel);
		btnSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// All four fields are committed first, in this order, even in DHCP mode. A
					// field whose text fails its formatter throws ParseException here, before any
					// sendConfig call.
					ftfIp.commitEdit();
					ftfNetmask.commitEdit();
					ftfGateway.commitEdit();
					ftfPort.commitEdit();
					if(rdbtnDhcp.isSelected()) {
						// The port is narrowed to a short while keeping its 16 bits, so 8080 stays
						// 8080 and 65535 becomes -1.
						objFinder.sendConfig(board, InetAddress.getByName("0.0.0.0"), InetAddress.getByName("0.0.0.0"), InetAddress.getByName("0.0.0.0"), (short) Integer.parseInt(ftfPort.getValue().toString()));
					} else {
						int mask;
						String netmask = ftfNetmask.getValue().toString();
						// Convert a "/prefix" notation into a dotted netmask
						if(netmask.charAt(0) == '/') {
							int prefix = Integer.parseInt(netmask.substring(1));
							mask = 0xffffffff << (32 - prefix);
							// The first part uses >>> 24, which fills with zeros, so it needs no &
							// 0xff; the lower three parts do.
							netmask = Integer.toString((mask >>> 24)) + "." + Integer.toString((mask >>> 16) & 0xff) + "." + Integer.toString((mask >>> 8) & 0xff) + "." + Integer.toString(mask & 0xff);
						}
						objFinder.sendConfig(board, InetAddress.getByName(ftfIp.getValue().toString()), InetAddress.getByName(netmask), InetAddress.getByName(ftfGateway.getValue().toString()),
								(short) Integer.parseInt(ftfPort.getValue().toString()));
					}
				} catch(SocketException | UnknownHostException | ParseException e1) {
					// A lookup, socket or parse error is only logged, and no configuration is
					// sent.
					BSFinder.log(2, e1.getLocalizedMessage());
				}
				// This close runs whether or not sendConfig was reached.
				IpSetup.this.setVisible(false);
				IpSetup.this.dispatchEvent(new WindowEvent(IpSetup.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		contentPane.add(btnSet);

		// Pressing Enter in the dialog triggers Set.
		this.getRootPane().setDefaultButton(btnSet);

		/* Init display */
		if(board != null) {
			// Runs only for a non-null board. With null, every field stays empty and no radio
			// button is selected.
			ftfMacAddress.setText(board.getMacAsString());

			ftfIp.setText(board.getIpAddr().getHostAddress());
			ftfNetmask.setText(board.getIpNetmask().getHostAddress());
			ftfGateway.setText(board.getIpGateway().getHostAddress());
			// The board's short port is masked back to 0..65535 for display, which reverses the
			// cast made on Set. For example, -1 shows as 65535.
			ftfPort.setText(Integer.toString(board.getHttpPort() & 0xffff));

			if(board.getIpAddr().getHostAddress().equals("0.0.0.0")) {
				rdbtnDhcp.setEnabled(false);
				rdbtnManual.setSelected(true);
				setState(true);
			} else {
				rdbtnDhcp.setSelected(true);
				setState(false);
			}
		}
	}

	/**
	 * Enables the IP, netmask and gateway fields when the state is true and disables them when it
	 * is false. The boxed argument is unboxed, so null throws NullPointerException.
	 */
	public void setState(Boolean state) {
		ftfIp.setEnabled(state);
		ftfNetmask.setEnabled(state);
		ftfGateway.setEnabled(state);
	}

}
