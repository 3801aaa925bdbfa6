/*
 * Builds and shows a settings dialog that reads the current options from BSFinder's static getters
 * and writes them back through its setters only when the user presses Set. The options are the
 * query method (four exclusive choices), two update intervals in seconds, the broadcast style and
 * the update transfer style. settingsDialog is the entry point: it creates a fresh dialog, moves
 * it near the main frame inside the screen, and shows it. The constructor builds every control as
 * a local variable, and listeners capture those locals. One set of listeners enables the
 * broadcast-style buttons only while a locator method is chosen; the Set and Cancel buttons both
 * end by dispatching WINDOW_CLOSING so the dialog is disposed.
 */
package com.prirelor.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * The dialog keeps no references to its controls in fields; all state lives in the locals captured
 * by the listeners that the constructor registers.
 */
public class AppSettings extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the three titled groups, stacked with a SpringLayout; the Set/Cancel row goes
	 * separately into the south of the content pane.
	 */
	private final JPanel contentPanel = new JPanel();

	/**
	 * Show settings dialog.
	 * The dialog is used to configure the used method 
	 * and the execute frequency.
	 * @param mainFrame Reference to application frame
	 */
	public static void settingsDialog(JFrame mainFrame) {
		// Any exception from building or placing the dialog is only printed, and the dialog is
		// then never shown. For example, getLocationOnScreen throws IllegalComponentStateException
		// if mainFrame is not showing.
		try {
			AppSettings dialog = new AppSettings(mainFrame);
			
			// place dialog in visible bounds
			{
				// This is the 450x460 size fixed by the constructor's setBounds, so the screen-fit
				// check below works on known numbers.
				Dimension dim = dialog.getSize();
				// getScreenSize returns the full screen size; insets such as a taskbar are not
				// subtracted.
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				
				// assume application location
				Point pos = mainFrame.getLocationOnScreen();
				// append small offset
				pos.x += 20;
				pos.y += 20;
				
				// The dialog is shifted left just enough for its right edge to meet the screen
				// edge. Example: frame at x=900 gives pos.x=920; 920+450=1370 exceeds a 1280
				// screen by 90, so pos.x becomes 830. Only the right and bottom edges are checked;
				// a position left of or above the screen is kept.
				if (pos.x + dim.getWidth() > screen.getWidth()) 
					pos.x -= (pos.x + dim.getWidth() - screen.getWidth());
				// Same correction vertically: 460 px of dialog height against the screen height.
				if (pos.y + dim.getHeight() > screen.getHeight()) 
					pos.y -= (pos.y + dim.getHeight() - screen.getHeight());
				
				// Replaces the 100,100 origin set in the constructor; the size stays unchanged.
				dialog.setLocation(pos);
			}
				
			// The Set and Cancel buttons dispatch WINDOW_CLOSING, and this operation turns that
			// event into a dispose. Without it, JDialog's default HIDE_ON_CLOSE would only hide
			// each instance, because every call builds a new one.
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// JDialog(Frame) creates a modeless dialog, so this returns at once; the settings are
			// stored later by the Set listener, not after this call.
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor. Set up dialog.
	 * @param frame Reference to owner
	 */
	public AppSettings(JFrame frame) {
		super(frame);
		// Every visible text comes from BSFinder.resourceManager by key; only the "s" unit labels
		// are literal.
		setTitle(BSFinder.resourceManager.getString("AppSettings.this.title"));
		// The 450x460 size matters to settingsDialog's screen fit; the 100,100 origin is
		// overwritten there.
		setBounds(100, 100, 450, 460);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setToolTipText("");
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Each group is pinned 20 px from the left and right edges of contentPanel and hangs below
		// the previous one.
		SpringLayout sl_contentPanel = new SpringLayout();
		contentPanel.setLayout(sl_contentPanel);
		
		JPanel grpAppMethod = new JPanel();
		sl_contentPanel.putConstraint(SpringLayout.WEST, grpAppMethod, 20, SpringLayout.WEST, contentPanel);
		// With NORTH at 20 and SOUTH at 205 from the top, the method group is a fixed 185 px tall,
		// not sized from its contents.
		sl_contentPanel.putConstraint(SpringLayout.SOUTH, grpAppMethod, 205, SpringLayout.NORTH, contentPanel);
		sl_contentPanel.putConstraint(SpringLayout.EAST, grpAppMethod, -20, SpringLayout.EAST, contentPanel);
		sl_contentPanel.putConstraint(SpringLayout.NORTH, grpAppMethod, 20, SpringLayout.NORTH, contentPanel);
		grpAppMethod.setBorder(new TitledBorder(null, BSFinder.resourceManager.getString("AppSettings.grpAppMethod.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		contentPanel.add(grpAppMethod);
		
		// The four method buttons map one-to-one onto the AppMethod values written back in the Set
		// listener.
		JRadioButton rdbtnAppMethodHttp = new JRadioButton(BSFinder.resourceManager.getString("AppSettings.rdbtnAppMethodHttp.text"));
		rdbtnAppMethodHttp.setToolTipText(BSFinder.resourceManager.getString("AppSettings.rdbtnAppMethodHttp.toolTipText"));
		rdbtnAppMethodHttp.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		
		JRadioButton rdbtnAppMethodSnmp = new JRadioButton(BSFinder.resourceManager.getString("AppSettings.rdbtnAppMethodSnmp.text"));
		rdbtnAppMethodSnmp.setToolTipText(BSFinder.resourceManager.getString("AppSettings.rdbtnAppMethodSnmp.toolTipText"));
		rdbtnAppMethodSnmp.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		
		JRadioButton rdbtnAppMethodBroadcastHttp = new JRadioButton(BSFinder.resourceManager.getString("AppSettings.rdbtnAppMethodBroadcastHttp"));
		rdbtnAppMethodBroadcastHttp.setToolTipText(BSFinder.resourceManager.getString("AppSettings.rdbtnAppMethodBroadcastHttp.toolTipText"));
		rdbtnAppMethodBroadcastHttp.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		
		JRadioButton rdbtnAppMethodBroadcastSnmp = new JRadioButton(BSFinder.resourceManager.getString("AppSettings.rdbtnAppMethodBroadcastSnmp"));
		rdbtnAppMethodBroadcastSnmp.setToolTipText(BSFinder.resourceManager.getString("AppSettings.rdbtnAppMethodBroadcastSnmp.toolTipText"));
		
		// The current method is preselected. The default branch covers locatorSnmp and any other
		// value that is not http, snmp or locatorHttp.
		switch (BSFinder.getAppMethod()) {
		case http:
			rdbtnAppMethodHttp.setSelected(true);
			break;
		case snmp:
			rdbtnAppMethodSnmp.setSelected(true);
			break;
		case locatorHttp:
			rdbtnAppMethodBroadcastHttp.setSelected(true);
			break;
		default:
			rdbtnAppMethodBroadcastSnmp.setSelected(true);
			break;
		}
		
		// The group makes the four buttons mutually exclusive, so the Set listener's if-chain sees
		// at most one selected.
		ButtonGroup btnGroupAM = new ButtonGroup();
		btnGroupAM.add(rdbtnAppMethodHttp);
		btnGroupAM.add(rdbtnAppMethodSnmp);
		btnGroupAM.add(rdbtnAppMethodBroadcastHttp);
		btnGroupAM.add(rdbtnAppMethodBroadcastSnmp);
		
		JLabel lblUpdFreqBoard = new JLabel(BSFinder.resourceManager.getString("AppSettings.lblUpdFreqBoard.text"));
		grpAppMethod.add(lblUpdFreqBoard);
		
		JSpinner spnUpdFreqBoard = new JSpinner();
		// Board interval: 20 to 120 s in steps of 10, starting from the stored value.
		// SpinnerNumberModel throws IllegalArgumentException if that value is outside 20..120, and
		// settingsDialog's catch then suppresses the dialog.
		spnUpdFreqBoard.setModel(new SpinnerNumberModel(new Integer(BSFinder.getFreqUpdateBoard()), new Integer(20), new Integer(120), new Integer(10)));
		grpAppMethod.add(spnUpdFreqBoard);
		
		JLabel lblUpdFreqLEDs = new JLabel(BSFinder.resourceManager.getString("AppSettings.lblUpdFreqLEDs.text"));
		grpAppMethod.add(lblUpdFreqLEDs);
		
		JSpinner spnUpdFreqLED = new JSpinner();
		// LED interval: 2 to 60 s in steps of 1; a stored value outside that range fails the same
		// way.
		spnUpdFreqLED.setModel(new SpinnerNumberModel(new Integer(BSFinder.getFreqUpdateLEDs()), new Integer(2), new Integer(60), new Integer(1)));
		grpAppMethod.add(spnUpdFreqLED);
		
		// Unit labels sit 5 px right of each spinner, at the same top as the matching text label.
		JLabel lblBoardSec1 = new JLabel("s");
		grpAppMethod.add(lblBoardSec1);
		
		JLabel lblBoardSec2 = new JLabel("s");
		grpAppMethod.add(lblBoardSec2);
		
		// Inside the group, the radio buttons stack 5 px apart from the top. The board label
		// follows 10 px below the last radio and the LED label 10 px below that. Both labels end
		// at x=150, so both spinners start in one column and are 50 px wide, raised 2 px to line
		// up with the label text.
		SpringLayout sl_grpAppMethod = new SpringLayout();
		sl_grpAppMethod.putConstraint(SpringLayout.NORTH, spnUpdFreqLED, -2, SpringLayout.NORTH, lblUpdFreqLEDs);
		sl_grpAppMethod.putConstraint(SpringLayout.NORTH, spnUpdFreqBoard, -2, SpringLayout.NORTH, lblUpdFreqBoard);
		sl_grpAppMethod.putConstraint(SpringLayout.NORTH, lblBoardSec2, 0, SpringLayout.NORTH, lblUpdFreqLEDs);
		sl_grpAppMethod.putConstraint(SpringLayout.NORTH, lblBoardSec1, 0, SpringLayout.NORTH, lblUpdFreqBoard);
		sl_grpAppMethod.putConstraint(SpringLayout.NORTH, lblUpdFreqLEDs, 10, SpringLayout.SOUTH, lblUpdFreqBoard);
		sl_grpAppMethod.putConstraint(SpringLayout.WEST, lblUpdFreqLEDs, 6, SpringLayout.WEST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.EAST, lblUpdFreqLEDs, 150, SpringLayout.WEST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.EAST, lblUpdFreqBoard, 150, SpringLayout.WEST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.WEST, rdbtnAppMethodHttp, 6, SpringLayout.WEST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.EAST, rdbtnAppMethodHttp, -6, SpringLayout.EAST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.NORTH, rdbtnAppMethodHttp, 0, SpringLayout.NORTH, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.WEST, rdbtnAppMethodSnmp, 6, SpringLayout.WEST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.EAST, rdbtnAppMethodSnmp, -6, SpringLayout.EAST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.NORTH, rdbtnAppMethodSnmp, 5, SpringLayout.SOUTH, rdbtnAppMethodHttp);
		sl_grpAppMethod.putConstraint(SpringLayout.NORTH, rdbtnAppMethodBroadcastHttp, 5, SpringLayout.SOUTH, rdbtnAppMethodSnmp);
		sl_grpAppMethod.putConstraint(SpringLayout.WEST, rdbtnAppMethodBroadcastHttp, 6, SpringLayout.WEST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.EAST, rdbtnAppMethodBroadcastHttp, -6, SpringLayout.EAST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.NORTH, rdbtnAppMethodBroadcastSnmp, 5, SpringLayout.SOUTH, rdbtnAppMethodBroadcastHttp);
		sl_grpAppMethod.putConstraint(SpringLayout.WEST, rdbtnAppMethodBroadcastSnmp, 6, SpringLayout.WEST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.EAST, rdbtnAppMethodBroadcastSnmp, -6, SpringLayout.EAST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.NORTH, lblUpdFreqBoard, 10, SpringLayout.SOUTH, rdbtnAppMethodBroadcastSnmp);
		sl_grpAppMethod.putConstraint(SpringLayout.WEST, lblUpdFreqBoard, 6, SpringLayout.WEST, grpAppMethod);
		sl_grpAppMethod.putConstraint(SpringLayout.WEST, spnUpdFreqBoard, 0, SpringLayout.EAST, lblUpdFreqBoard);
		sl_grpAppMethod.putConstraint(SpringLayout.EAST, spnUpdFreqBoard, 50, SpringLayout.EAST, lblUpdFreqBoard);
		sl_grpAppMethod.putConstraint(SpringLayout.WEST, lblBoardSec1, 5, SpringLayout.EAST, spnUpdFreqBoard);
		sl_grpAppMethod.putConstraint(SpringLayout.WEST, spnUpdFreqLED, 0, SpringLayout.EAST, lblUpdFreqLEDs);
		sl_grpAppMethod.putConstraint(SpringLayout.EAST, spnUpdFreqLED, 50, SpringLayout.EAST, lblUpdFreqLEDs);
		sl_grpAppMethod.putConstraint(SpringLayout.WEST, lblBoardSec2, 5, SpringLayout.EAST, spnUpdFreqLED);
		grpAppMethod.setLayout(sl_grpAppMethod);
		// putConstraint already registered these components' constraints, so adding them after
		// setLayout still places them correctly.
		grpAppMethod.add(rdbtnAppMethodHttp);
		grpAppMethod.add(rdbtnAppMethodSnmp);
		grpAppMethod.add(rdbtnAppMethodBroadcastHttp);
		grpAppMethod.add(rdbtnAppMethodBroadcastSnmp);
		
		JPanel grpBroadcastMethod = new JPanel();
		// The broadcast group starts 10 px under the method group and ends 85 px under its bottom,
		// so it is 75 px tall.
		sl_contentPanel.putConstraint(SpringLayout.NORTH, grpBroadcastMethod, 10, SpringLayout.SOUTH, grpAppMethod);
		sl_contentPanel.putConstraint(SpringLayout.WEST, grpBroadcastMethod, 20, SpringLayout.WEST, contentPanel);
		sl_contentPanel.putConstraint(SpringLayout.SOUTH, grpBroadcastMethod, 85, SpringLayout.SOUTH, grpAppMethod);
		sl_contentPanel.putConstraint(SpringLayout.EAST, grpBroadcastMethod, -20, SpringLayout.EAST, contentPanel);
		grpBroadcastMethod.setBorder(new TitledBorder(null, BSFinder.resourceManager.getString("AppSettings.grpBroadcastMethod.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		contentPanel.add(grpBroadcastMethod);
		
		JRadioButton rdbtnLBCast = new JRadioButton(BSFinder.resourceManager.getString("AppSettings.rdbtnLBCast.text"));
		rdbtnLBCast.setToolTipText(BSFinder.resourceManager.getString("AppSettings.rdbtnLBCast.toolTipText"));
		rdbtnLBCast.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		
		JRadioButton rdbtnSNBCast = new JRadioButton(BSFinder.resourceManager.getString("AppSettings.rdbtnSNBCast.text"));
		rdbtnSNBCast.setToolTipText(BSFinder.resourceManager.getString("AppSettings.rdbtnSNBCast.toolTipText"));
		rdbtnSNBCast.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		
		// The stored boolean picks which of the two broadcast styles starts selected.
		if (BSFinder.getIsLocalBroadcast()) {
			rdbtnLBCast.setSelected(true);
		} else {
			rdbtnSNBCast.setSelected(true);
		}
		// The broadcast style only applies to the locator methods, so the buttons start disabled
		// for http and snmp. The listeners further down keep this in step when the user changes
		// the method.
		switch (BSFinder.getAppMethod()) {
		case http:
		case snmp:
			rdbtnLBCast.setEnabled(false);
			rdbtnSNBCast.setEnabled(false);
			break;
		default:
			rdbtnLBCast.setEnabled(true);
			rdbtnSNBCast.setEnabled(true);
			break;
		}
		
		ButtonGroup btnGroupBC = new ButtonGroup();
		btnGroupBC.add(rdbtnLBCast);
		btnGroupBC.add(rdbtnSNBCast);
		
		SpringLayout sl_grpBroadcastMethod = new SpringLayout();
		sl_grpBroadcastMethod.putConstraint(SpringLayout.NORTH, rdbtnLBCast, 0, SpringLayout.NORTH, grpBroadcastMethod);
		sl_grpBroadcastMethod.putConstraint(SpringLayout.WEST, rdbtnLBCast, 6, SpringLayout.WEST, grpBroadcastMethod);
		sl_grpBroadcastMethod.putConstraint(SpringLayout.EAST, rdbtnLBCast, -6, SpringLayout.EAST, grpBroadcastMethod);
		sl_grpBroadcastMethod.putConstraint(SpringLayout.NORTH, rdbtnSNBCast, 5, SpringLayout.SOUTH, rdbtnLBCast);
		sl_grpBroadcastMethod.putConstraint(SpringLayout.WEST, rdbtnSNBCast, 6, SpringLayout.WEST, grpBroadcastMethod);
		sl_grpBroadcastMethod.putConstraint(SpringLayout.EAST, rdbtnSNBCast, -6, SpringLayout.EAST, grpBroadcastMethod);
		grpBroadcastMethod.setLayout(sl_grpBroadcastMethod);
		
		grpBroadcastMethod.add(rdbtnLBCast);
		grpBroadcastMethod.add(rdbtnSNBCast);
		
		JPanel grpUpdMethod = new JPanel();
		// Same geometry as the broadcast group. The last group's bottom therefore lies at
		// 20+185+10+75+10+75 = 375 px inside contentPanel.
		sl_contentPanel.putConstraint(SpringLayout.NORTH, grpUpdMethod, 10, SpringLayout.SOUTH, grpBroadcastMethod);
		sl_contentPanel.putConstraint(SpringLayout.WEST, grpUpdMethod, 20, SpringLayout.WEST, contentPanel);
		sl_contentPanel.putConstraint(SpringLayout.SOUTH, grpUpdMethod, 85, SpringLayout.SOUTH, grpBroadcastMethod);
		sl_contentPanel.putConstraint(SpringLayout.EAST, grpUpdMethod, -20, SpringLayout.EAST, contentPanel);
		grpUpdMethod.setBorder(new TitledBorder(null, BSFinder.resourceManager.getString("AppSettings.grpUpdMethod.borderTitle"),
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		contentPanel.add(grpUpdMethod);
		
		JRadioButton rdbtnUpdBootp = new JRadioButton(BSFinder.resourceManager.getString("AppSettings.rdbtnUpdBootp.text"));
		rdbtnUpdBootp.setToolTipText(BSFinder.resourceManager.getString("AppSettings.rdbtnUpdBootp.toolTipText"));
		rdbtnUpdBootp.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		
		JRadioButton rdbtnUpdHttp = new JRadioButton(BSFinder.resourceManager.getString("AppSettings.rdbtnUpdHttp.text"));
		rdbtnUpdHttp.setToolTipText(BSFinder.resourceManager.getString("AppSettings.rdbtnUpdHttp.toolTipText"));
		rdbtnUpdHttp.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		
		// A true getIsUpdTftp preselects rdbtnUpdBootp; the Set listener writes that button's
		// state back as the same boolean.
		if (BSFinder.getIsUpdTftp()) {
			rdbtnUpdBootp.setSelected(true);
		} else {
			rdbtnUpdHttp.setSelected(true);
		}
		
		ButtonGroup btnGroupUM = new ButtonGroup();
		btnGroupUM.add(rdbtnUpdBootp);
		btnGroupUM.add(rdbtnUpdHttp);
		
		SpringLayout sl_grpUpdMethod = new SpringLayout();
		sl_grpUpdMethod.putConstraint(SpringLayout.NORTH, rdbtnUpdBootp, 0, SpringLayout.NORTH, grpUpdMethod);
		sl_grpUpdMethod.putConstraint(SpringLayout.WEST, rdbtnUpdBootp, 6, SpringLayout.WEST, grpUpdMethod);
		sl_grpUpdMethod.putConstraint(SpringLayout.EAST, rdbtnUpdBootp, -6, SpringLayout.EAST, grpUpdMethod);
		sl_grpUpdMethod.putConstraint(SpringLayout.NORTH, rdbtnUpdHttp, 5, SpringLayout.SOUTH, rdbtnUpdBootp);
		sl_grpUpdMethod.putConstraint(SpringLayout.WEST, rdbtnUpdHttp, 6, SpringLayout.WEST, grpUpdMethod);
		sl_grpUpdMethod.putConstraint(SpringLayout.EAST, rdbtnUpdHttp, -6, SpringLayout.EAST, grpUpdMethod);
		grpUpdMethod.setLayout(sl_grpUpdMethod);
		
		grpUpdMethod.add(rdbtnUpdBootp);
		grpUpdMethod.add(rdbtnUpdHttp);
		
		// listeners to enable/disable the broadcast options
		rdbtnAppMethodHttp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				rdbtnLBCast.setEnabled(false);
				rdbtnSNBCast.setEnabled(false);
			}
		});
		rdbtnAppMethodSnmp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				rdbtnLBCast.setEnabled(false);
				rdbtnSNBCast.setEnabled(false);
			}
		});
		// Both locator choices enable the broadcast buttons again; the selection kept while they
		// were disabled is unchanged.
		rdbtnAppMethodBroadcastHttp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				rdbtnLBCast.setEnabled(true);
				rdbtnSNBCast.setEnabled(true);
			}
		});
		rdbtnAppMethodBroadcastSnmp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				rdbtnLBCast.setEnabled(true);
				rdbtnSNBCast.setEnabled(true);
			}
		});
		
		// The button row is right-aligned in the content pane's south, below the groups' panel.
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JButton btnSet = new JButton(BSFinder.resourceManager.getString("btnSet.text"));
		btnSet.setActionCommand("Set");
		// Nothing reaches BSFinder until this runs; each option is stored through its setter, then
		// the main window is refreshed.
		btnSet.addActionListener(event -> {
			// get app method
			if (rdbtnAppMethodBroadcastSnmp.isSelected()) {
				BSFinder.setAppMethod(BSFinder.AppMethod.locatorSnmp);
			} else if (rdbtnAppMethodBroadcastHttp.isSelected()) {
				BSFinder.setAppMethod(BSFinder.AppMethod.locatorHttp);
			} else if (rdbtnAppMethodHttp.isSelected()) {
				BSFinder.setAppMethod(BSFinder.AppMethod.http);
			} else {
				BSFinder.setAppMethod(BSFinder.AppMethod.snmp);
			}

			// get execution frequency
			int updFreqBoard = (Integer)spnUpdFreqBoard.getValue();
			int updFreqLEDs = (Integer)spnUpdFreqLED.getValue();
			
			// The board interval is raised to at least the LED interval. Example: board 20 s and
			// LED 45 s are stored as 45 and 45. The raised value need not follow the board
			// spinner's 10 s step.
			if (updFreqBoard < updFreqLEDs) { updFreqBoard = updFreqLEDs; }
			BSFinder.setUpdateFreq(updFreqBoard, updFreqLEDs);
			
			// get broadcast style
			if (rdbtnLBCast.isSelected()) {
				BSFinder.setIsLocalBroadcast(true);
			} else {
				BSFinder.setIsLocalBroadcast(false);
			}

			// get update method
			BSFinder.setIsUpdTftp(rdbtnUpdBootp.isSelected());
			
			// update GUI
			BSFinder.getInstance().setAppModeLabel();

			// close window
			setVisible(false);
			// Hidden first, then closed; under the DISPOSE_ON_CLOSE set by settingsDialog, this
			// event releases the dialog.
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		});
		buttonPane.add(btnSet);
		// Pressing Enter in the dialog triggers Set.
		getRootPane().setDefaultButton(btnSet);
		
		JButton btnCancel = new JButton(BSFinder.resourceManager.getString("btnCancel.text"));
		btnCancel.setActionCommand("Cancel");
		// Cancel writes nothing back, so edits are discarded; the next dialog reads the stored
		// values afresh.
		btnCancel.addActionListener(event -> {
			setVisible(false);
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		});
		buttonPane.add(btnCancel);
	}
}
