package com.prirelor.gui;

import com.prirelor.thread.FinderThread;
import com.prirelor.unit.Board;
import com.prirelor.utils.PortFormatter;
import com.prirelor.utils.RegexFormatter;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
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
	
	private static IpSetup dialog = null;
	private static FinderThread objFinder=null;

	private static String regexIP="^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}"+ //$NON-NLS-1$
			                      "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"; //$NON-NLS-1$
																				 
	public static void configDialog(JFrame frame, FinderThread finderThread, Board board) {
		try {
			objFinder=finderThread;
			dialog = new IpSetup(frame, board);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setModal(true);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private JPanel contentPane;

	private JFormattedTextField ftfIp = null;
	private JFormattedTextField ftfNetmask = null;
	private JFormattedTextField ftfGateway = null;
	private JFormattedTextField ftfPort = null;


	public void setState(Boolean enabled) {
		ftfIp.setEnabled(enabled);
		ftfNetmask.setEnabled(enabled);
		ftfGateway.setEnabled(enabled);
	}
	
	public IpSetup(final JFrame parent, final Board board) throws PatternSyntaxException {
		super(parent);
		setTitle(BSFinder.resourceManager.getString("IpSetup.this.title"));

		setBounds(100, 100, 555, 370);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		SpringLayout sl_contentPane = new SpringLayout();
		contentPane.setLayout(sl_contentPane);
		
		JPanel grpDevice = new JPanel();
		grpDevice.setFocusTraversalKeysEnabled(false);
		grpDevice.setFocusable(false);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, grpDevice, 80, SpringLayout.NORTH, contentPane);
		grpDevice.setBorder(new TitledBorder(null, BSFinder.resourceManager.getString("TagDevice"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		sl_contentPane.putConstraint(SpringLayout.NORTH, grpDevice, 20, SpringLayout.NORTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.EAST, grpDevice, -20, SpringLayout.EAST, contentPane);
		contentPane.add(grpDevice);
		SpringLayout sl_grpDevice = new SpringLayout();
		grpDevice.setLayout(sl_grpDevice);
		
		JLabel lblLogo = new JLabel(""); //$NON-NLS-1$
		lblLogo.setFocusable(false);
		lblLogo.setFocusTraversalKeysEnabled(false);
		sl_contentPane.putConstraint(SpringLayout.WEST, grpDevice, 15, SpringLayout.EAST, lblLogo);
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblLogo, 10, SpringLayout.NORTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblLogo, 10, SpringLayout.WEST, contentPane);
		lblLogo.setIcon(new ImageIcon(IpSetup.class.getResource("/images/logo_small.gif"))); //$NON-NLS-1$
		contentPane.add(lblLogo);
		
		final JLabel lblMacAddress = new JLabel(BSFinder.resourceManager.getString("IpSetup.lblMacAddress.text")); //$NON-NLS-1$
		lblMacAddress.setFocusable(false);
		lblMacAddress.setFocusTraversalKeysEnabled(false);
		sl_grpDevice.putConstraint(SpringLayout.NORTH, lblMacAddress, 7, SpringLayout.NORTH, grpDevice);
		sl_grpDevice.putConstraint(SpringLayout.WEST, lblMacAddress, 10, SpringLayout.WEST, grpDevice);
		grpDevice.add(lblMacAddress);

		final JFormattedTextField ftfMacAddress = new JFormattedTextField();
		ftfMacAddress.setFocusable(false);
		ftfMacAddress.setFocusTraversalKeysEnabled(false);
		sl_grpDevice.putConstraint(SpringLayout.WEST, ftfMacAddress, 10, SpringLayout.EAST, lblMacAddress);
		ftfMacAddress.setEditable(false);
		sl_grpDevice.putConstraint(SpringLayout.SOUTH, ftfMacAddress, 0, SpringLayout.SOUTH, lblMacAddress);
		sl_grpDevice.putConstraint(SpringLayout.EAST, ftfMacAddress, -20, SpringLayout.EAST, grpDevice);
		grpDevice.add(ftfMacAddress);

		final JRadioButton rdbtnDhcp = new JRadioButton(BSFinder.resourceManager.getString("IpSetup.rdbtnDhcp.text")); //$NON-NLS-1$
		rdbtnDhcp.addActionListener(event -> dialog.setState(false));
		sl_contentPane.putConstraint(SpringLayout.NORTH, rdbtnDhcp, 10, SpringLayout.SOUTH, lblLogo);
		sl_contentPane.putConstraint(SpringLayout.WEST, rdbtnDhcp, 20, SpringLayout.WEST, contentPane);
		contentPane.add(rdbtnDhcp);
        
		final JRadioButton rdbtnManual = new JRadioButton(BSFinder.resourceManager.getString("IpSetup.rdbtnManual.text")); //$NON-NLS-1$
		rdbtnManual.addActionListener(event -> dialog.setState(true));
		sl_contentPane.putConstraint(SpringLayout.NORTH, rdbtnManual, 0, SpringLayout.NORTH, rdbtnDhcp);
		sl_contentPane.putConstraint(SpringLayout.WEST, rdbtnManual, 20, SpringLayout.EAST, rdbtnDhcp);
		contentPane.add(rdbtnManual);
        
		final ButtonGroup btnGroup=new ButtonGroup();
		btnGroup.add(rdbtnDhcp);
		btnGroup.add(rdbtnManual);
		
		// BEGIN Manual Config
		JLabel lblIp = new JLabel(BSFinder.resourceManager.getString("IpSetup.lblIp.text")); //$NON-NLS-1$
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblIp, 26, SpringLayout.SOUTH, rdbtnManual);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblIp, 20, SpringLayout.WEST, contentPane);
		contentPane.add(lblIp);
		
		final RegexFormatter fmIp1=new RegexFormatter(regexIP);
		fmIp1.setOverwriteMode(false);
		ftfIp = new JFormattedTextField(fmIp1);
		ftfIp.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					SwingUtilities.invokeLater(() -> ftfIp.selectAll()); 
				}
		});
		sl_contentPane.putConstraint(SpringLayout.NORTH, ftfIp, 0, SpringLayout.NORTH, lblIp);
		sl_contentPane.putConstraint(SpringLayout.WEST, ftfIp, 73, SpringLayout.EAST, lblIp);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftfIp, -20, SpringLayout.EAST, contentPane);
		contentPane.add(ftfIp);

		JLabel lblNetmask = new JLabel(BSFinder.resourceManager.getString("IpSetup.lblNetmask.text")); //$NON-NLS-1$
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblNetmask, 10, SpringLayout.SOUTH, lblIp);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblNetmask, 20, SpringLayout.WEST, contentPane);
		contentPane.add(lblNetmask);
		
		final RegexFormatter fmIp2=new RegexFormatter(regexIP);
		fmIp2.setOverwriteMode(false);
		ftfNetmask = new JFormattedTextField(fmIp2);
		ftfNetmask.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					SwingUtilities.invokeLater(() -> ftfNetmask.selectAll()); 
				}
		});
		sl_contentPane.putConstraint(SpringLayout.NORTH, ftfNetmask, 0, SpringLayout.NORTH, lblNetmask);
		sl_contentPane.putConstraint(SpringLayout.WEST, ftfNetmask, 0, SpringLayout.WEST, ftfIp);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftfNetmask, 0, SpringLayout.EAST, ftfIp);
		contentPane.add(ftfNetmask);

		JLabel lblGateway = new JLabel(BSFinder.resourceManager.getString("IpSetup.lblGateway.text")); //$NON-NLS-1$
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblGateway, 10, SpringLayout.SOUTH, lblNetmask);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblGateway, 20, SpringLayout.WEST, contentPane);
		contentPane.add(lblGateway);
		
		final RegexFormatter fmIp3=new RegexFormatter(regexIP);
		fmIp3.setOverwriteMode(false);
		ftfGateway = new JFormattedTextField(fmIp3);
		ftfGateway.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					SwingUtilities.invokeLater(() -> ftfGateway.selectAll()); 
				}
		});
		sl_contentPane.putConstraint(SpringLayout.NORTH, ftfGateway, 0, SpringLayout.NORTH, lblGateway);
		sl_contentPane.putConstraint(SpringLayout.WEST, ftfGateway, 0, SpringLayout.WEST, ftfIp);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftfGateway, 0, SpringLayout.EAST, ftfIp);
		contentPane.add(ftfGateway);
		
		JLabel lblHttpPort = new JLabel(BSFinder.resourceManager.getString("IpSetup.lblHttpPort.text")); //$NON-NLS-1$
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblHttpPort, 10, SpringLayout.SOUTH, lblGateway);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblHttpPort, 20, SpringLayout.WEST, contentPane);
		contentPane.add(lblHttpPort);
		
		final PortFormatter fmPort=new PortFormatter();
		fmPort.setOverwriteMode(false);
		ftfPort = new JFormattedTextField(fmPort);
		ftfPort.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				SwingUtilities.invokeLater(() -> ftfPort.selectAll()); 
			}
		});
		sl_contentPane.putConstraint(SpringLayout.NORTH, ftfPort, 0, SpringLayout.NORTH, lblHttpPort);
		sl_contentPane.putConstraint(SpringLayout.WEST, ftfPort, 0, SpringLayout.WEST, ftfIp);
		sl_contentPane.putConstraint(SpringLayout.EAST, ftfPort, 0, SpringLayout.EAST, ftfIp);
		contentPane.add(ftfPort);
		
		JButton btnCancel = new JButton(BSFinder.resourceManager.getString("btnCancel.text")); //$NON-NLS-1$
		sl_contentPane.putConstraint(SpringLayout.NORTH, btnCancel, 29, SpringLayout.SOUTH, ftfPort);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnCancel, 52, SpringLayout.SOUTH, ftfPort);
		btnCancel.addActionListener(event -> {
			setVisible(false);
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		});
		sl_contentPane.putConstraint(SpringLayout.EAST, btnCancel, -20, SpringLayout.EAST, contentPane);
		contentPane.add(btnCancel);
		
		JButton btnSet = new JButton(BSFinder.resourceManager.getString("btnSet.text")); //$NON-NLS-1$
		sl_contentPane.putConstraint(SpringLayout.NORTH, btnSet, 29, SpringLayout.SOUTH, ftfPort);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnSet, 52, SpringLayout.SOUTH, ftfPort);
		sl_contentPane.putConstraint(SpringLayout.EAST, btnSet, -10, SpringLayout.WEST, btnCancel);
		btnSet.addActionListener(event -> {
			try {
				//Make sure any edits are committed before the values are used
				ftfIp.commitEdit();
				ftfNetmask.commitEdit();
				ftfGateway.commitEdit();
				ftfPort.commitEdit();
				if (rdbtnDhcp.isSelected())
					objFinder.sendConfig(board, InetAddress.getByName("0.0.0.0"), InetAddress.getByName("0.0.0.0")    //$NON-NLS-1$ //$NON-NLS-2$
							, InetAddress.getByName("0.0.0.0"), Short.parseShort(ftfPort.getValue().toString()));  //$NON-NLS-1$  
				else
					objFinder.sendConfig(board, InetAddress.getByName(ftfIp.getValue().toString()), 
							InetAddress.getByName(ftfNetmask.getValue().toString()),
							InetAddress.getByName(ftfGateway.getValue().toString()),
							Short.parseShort(ftfPort.getValue().toString()));
			} catch (NumberFormatException | UnknownHostException | ParseException e1) {
				BSFinder.log(2, e1.getLocalizedMessage());
			}	
			setVisible(false);
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		});
		contentPane.add(btnSet);
		getRootPane().setDefaultButton(btnSet);
		
		if (board!=null) {
			ftfMacAddress.setText(board.getMacAsString());
			ftfIp.setText(board.getIpAddr().getHostAddress());
			ftfNetmask.setText(board.getIpNetmask().getHostAddress());
			ftfGateway.setText(board.getIpGateway().getHostAddress());
			ftfPort.setText(Short.toString(board.getHttpPort()));

			if (board.getIpAddr().getHostAddress().equals("0.0.0.0")) { //$NON-NLS-1$
				rdbtnDhcp.setEnabled(false);
				rdbtnManual.setSelected(true);
				setState(true);
			} else {
				rdbtnDhcp.setSelected(true);
				setState(false);
			}
		}
	}
}
