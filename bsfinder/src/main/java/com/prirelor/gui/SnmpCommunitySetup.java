/*
 * Builds a modal Swing dialog for viewing and editing three SNMP community strings. The
 * constructor lays out a logo, three labelled text fields and Set and Cancel buttons with a
 * SpringLayout, then fills the fields from a settings wrapper. Set copies the three field texts
 * back into the wrapper before closing, while Cancel closes without writing anything. Both buttons
 * hide the dialog and then post a window-closing event, so the dialog's default close operation
 * decides what happens next.
 */
package com.prirelor.gui;

import com.prirelor.unit.SnmpCommunitySettingsWrapper;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.util.regex.PatternSyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class SnmpCommunitySetup extends JDialog {

        private static final long serialVersionUID = 1L; 
        
        /**
         * Holds the most recently opened dialog, and each configDialog call replaces it with a new
         * instance.
         */
        private static SnmpCommunitySetup dialog = null;
        /**
         * Each dialog instance creates its own wrapper; the constructor reads the initial field
         * values from it, and the Set button writes to it.
         */
        private SnmpCommunitySettingsWrapper snmpCommunities = new SnmpCommunitySettingsWrapper();

        /**
         * Because the dialog is modal, setVisible(true) blocks the caller until the dialog closes.
         * Any exception thrown while building or showing it is printed and swallowed, so the
         * caller gets no failure signal.
         */
        public static void configDialog(JFrame frame) {
                try {
                        dialog = new SnmpCommunitySetup(frame);
                        // Set before showing, so the WINDOW_CLOSING events posted by both buttons
                        // dispose the dialog instead of only hiding it.
                        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        dialog.setModal(true);
                        dialog.setVisible(true);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        private JPanel contentPane;

        /**
         * Declared as JTextField although the second and third fields are JFormattedTextField
         * instances; only getText and setText are used on them.
         */
        private JTextField ftComm1;
        private JTextField ftComm2;
        private JTextField ftComm3;


        public SnmpCommunitySetup(final JFrame parent) throws PatternSyntaxException {
                super(parent);
                setTitle(BSFinder.resourceManager.getString("SnmpSetup.Communities.title"));

                // Fixed screen position and a size of 555 by 370 pixels, not placed relative to
                // the parent frame.
                setBounds(100, 100, 555, 370);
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
                // The logo is loaded from the classpath root.
                lblLogo.setIcon(new ImageIcon(SnmpCommunitySetup.class.getResource("/images/logo_small.gif"))); 
                contentPane.add(lblLogo);
                

                JLabel lblComm1 = new JLabel(BSFinder.resourceManager.getString("SnmpSetup.Communities.lblComm1.text")); 
                // The first row starts 59 px below the logo, and each later label sits 10 px below
                // the one above it.
                sl_contentPane.putConstraint(SpringLayout.NORTH, lblComm1, 59, SpringLayout.SOUTH, lblLogo);
                sl_contentPane.putConstraint(SpringLayout.WEST, lblComm1, 20, SpringLayout.WEST, contentPane);
                contentPane.add(lblComm1);
                
                ftComm1 = new JTextField();
                ftComm1.addFocusListener(new FocusAdapter() {
                                @Override
                                public void focusGained(FocusEvent e) {
                                        // selectAll is deferred so that it runs after the focus
                                        // change has been fully processed, so a caret set by the
                                        // same mouse click cannot cancel the selection.
                                        SwingUtilities.invokeLater(() -> ftComm1.selectAll()); 
                                }
                });
                sl_contentPane.putConstraint(SpringLayout.NORTH, ftComm1, 0, SpringLayout.NORTH, lblComm1);
                // Only the first field is anchored to its label, with a 73 px gap. The other two
                // fields copy its west and east edges, so a wider first label shifts all three
                // fields.
                sl_contentPane.putConstraint(SpringLayout.WEST, ftComm1, 73, SpringLayout.EAST, lblComm1);
                sl_contentPane.putConstraint(SpringLayout.EAST, ftComm1, -20, SpringLayout.EAST, contentPane);
                contentPane.add(ftComm1);

                JLabel lblComm2 = new JLabel(BSFinder.resourceManager.getString("SnmpSetup.Communities.lblComm2.text")); 
                sl_contentPane.putConstraint(SpringLayout.NORTH, lblComm2, 10, SpringLayout.SOUTH, lblComm1);
                sl_contentPane.putConstraint(SpringLayout.WEST, lblComm2, 20, SpringLayout.WEST, contentPane);
                contentPane.add(lblComm2);
                                
                // No formatter is supplied, so this field behaves like plain text here.
                ftComm2 = new JFormattedTextField();
                ftComm2.addFocusListener(new FocusAdapter() {
                        @Override
                        public void focusGained(FocusEvent e) {
                                SwingUtilities.invokeLater(() -> ftComm2.selectAll()); 
                        }
                });
                sl_contentPane.putConstraint(SpringLayout.NORTH, ftComm2, 0, SpringLayout.NORTH, lblComm2);
                sl_contentPane.putConstraint(SpringLayout.WEST, ftComm2, 0, SpringLayout.WEST, ftComm1);
                sl_contentPane.putConstraint(SpringLayout.EAST, ftComm2, 0, SpringLayout.EAST, ftComm1);
                contentPane.add(ftComm2);
                

                JLabel lblComm3 = new JLabel(BSFinder.resourceManager.getString("SnmpSetup.Communities.lblComm3.text")); 
                sl_contentPane.putConstraint(SpringLayout.NORTH, lblComm3, 10, SpringLayout.SOUTH, lblComm2);
                sl_contentPane.putConstraint(SpringLayout.WEST, lblComm3, 20, SpringLayout.WEST, contentPane);
                contentPane.add(lblComm3);
                

                ftComm3 = new JFormattedTextField();
                ftComm3.addFocusListener(new FocusAdapter() {
                        @Override
                        public void focusGained(FocusEvent e) {
                                SwingUtilities.invokeLater(() -> ftComm3.selectAll()); 
                        }
                });
                sl_contentPane.putConstraint(SpringLayout.NORTH, ftComm3, 0, SpringLayout.NORTH, lblComm3);
                sl_contentPane.putConstraint(SpringLayout.WEST, ftComm3, 0, SpringLayout.WEST, ftComm1);
                sl_contentPane.putConstraint(SpringLayout.EAST, ftComm3, 0, SpringLayout.EAST, ftComm1);
                contentPane.add(ftComm3);

                                
                JButton btnCancel = new JButton(BSFinder.resourceManager.getString("btnCancel.text")); 
                // The North offset of 29 and the South offset of 52 give the buttons a fixed
                // height of 23 px below the third field.
                sl_contentPane.putConstraint(SpringLayout.NORTH, btnCancel, 29, SpringLayout.SOUTH, ftComm3);
                sl_contentPane.putConstraint(SpringLayout.SOUTH, btnCancel, 52, SpringLayout.SOUTH, ftComm3);
                btnCancel.addActionListener(event -> {
                        // The dialog is hidden first, and the closing event then triggers whatever
                        // default close operation is set.
                        setVisible(false);
                        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
                });
                sl_contentPane.putConstraint(SpringLayout.EAST, btnCancel, -20, SpringLayout.EAST, contentPane);
                contentPane.add(btnCancel);
                
                JButton btnSet = new JButton(BSFinder.resourceManager.getString("btnSet.text")); 
                sl_contentPane.putConstraint(SpringLayout.NORTH, btnSet, 29, SpringLayout.SOUTH, ftComm3);
                sl_contentPane.putConstraint(SpringLayout.SOUTH, btnSet, 52, SpringLayout.SOUTH, ftComm3);
                // Set sits 10 px left of Cancel, so the button pair stays right-aligned with the
                // fields.
                sl_contentPane.putConstraint(SpringLayout.EAST, btnSet, -10, SpringLayout.WEST, btnCancel);
                btnSet.addActionListener(event -> {
                        // The raw field text is stored as typed, with no trimming or validation,
                        // so empty strings are written as well.
                        this.snmpCommunities.setCommunity1(this.ftComm1.getText());
                        this.snmpCommunities.setCommunity2(this.ftComm2.getText());
                        this.snmpCommunities.setCommunity3(this.ftComm3.getText());
                        setVisible(false);
                        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
                });
                contentPane.add(btnSet);
                // Pressing Enter in any field activates Set and saves all three values.
                getRootPane().setDefaultButton(btnSet);
                
                // The fields are filled only after all components and listeners exist, so they
                // show the wrapper's current values when the dialog opens.
                ftComm1.setText(this.snmpCommunities.getCommunity1());
                ftComm2.setText(this.snmpCommunities.getCommunity2());
                ftComm3.setText(this.snmpCommunities.getCommunity3());
        }
}
