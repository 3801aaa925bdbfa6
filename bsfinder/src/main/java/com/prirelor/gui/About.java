/*
 * Builds and shows the modal about dialog. configDialog creates an About over the given frame,
 * places it 20 pixels down and right of the frame's corner, pulls it back so it stays on screen,
 * and shows it modally. The constructor lays out a title row, logo and text labels with
 * SpringLayout, reading most texts from BSFinder.resourceManager. The OK button and the Escape key
 * both hide the dialog and then send a window-closing event, which disposes it because
 * configDialog sets DISPOSE_ON_CLOSE.
 */
package com.prirelor.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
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
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

/**
 * the bsFinder about window
 *
 */
public class About extends JDialog {
    private static final long serialVersionUID = 1L;
    /**
     * Holds the most recently built dialog; each configDialog call replaces it with a new one.
     */
    private static About dialog = null;
    private JPanel contentPane;

    /**
     * The frame must be showing, since getLocationOnScreen throws otherwise; that exception, or
     * any failure in the constructor, is caught below and printed, and no dialog appears.
     */
    public static void configDialog(JFrame frame) {
        try {
            dialog = new About(frame);
            Dimension dim = dialog.getSize();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            Point pos = frame.getLocationOnScreen();
            pos.x += 20;
            pos.y += 20;
            // Example: with a 1920 pixel wide screen, the 525 pixel wide dialog and pos.x 1500,
            // the overflow is 105, so x becomes 1395 and the right edge meets the screen edge.
            if (pos.x + dim.getWidth() > screen.getWidth()) {
                pos.x = (int) (pos.x - (pos.x + dim.getWidth() - screen.getWidth()));
            }
            if (pos.y + dim.getHeight() > screen.getHeight()) {
                pos.y = (int) (pos.y - (pos.y + dim.getHeight() - screen.getHeight()));
            }
            dialog.setLocation(pos);

            dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            // Modality is set before setVisible, so setVisible blocks here until the dialog
            // closes.
            dialog.setModal(true);

            // show
            dialog.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create the dialog.
     */
    public About(JFrame frame) throws PatternSyntaxException {
        super(frame);
        setTitle(BSFinder.resourceManager.getString("About.this.title"));
        // Fixes the size at 525 by 315; configDialog reads this size for its on-screen clamping.
        setBounds(100, 100, 525, 315);
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        SpringLayout sl_contentPane = new SpringLayout();
        contentPane.setLayout(sl_contentPane);

        JPanel grpDevice = new JPanel();
        grpDevice.setFocusTraversalKeysEnabled(false);
        grpDevice.setFocusable(false);
        // Makes the title band 40 pixels tall (north at 20, south at 60), inset 15 pixels on each
        // side.
        sl_contentPane.putConstraint(SpringLayout.WEST, grpDevice, 15, SpringLayout.WEST, contentPane);
        sl_contentPane.putConstraint(SpringLayout.SOUTH, grpDevice, 60, SpringLayout.NORTH, contentPane);
        sl_contentPane.putConstraint(SpringLayout.EAST, grpDevice, -15, SpringLayout.EAST, contentPane);
        sl_contentPane.putConstraint(SpringLayout.NORTH, grpDevice, 20, SpringLayout.NORTH, contentPane);
        grpDevice.setBorder(null);
        contentPane.add(grpDevice);
        SpringLayout sl_grpDevice = new SpringLayout();
        grpDevice.setLayout(sl_grpDevice);

        JLabel lblBsFinder = new JLabel("bsFinder");
        sl_grpDevice.putConstraint(SpringLayout.NORTH, lblBsFinder, 5, SpringLayout.NORTH, grpDevice);
        // The title sits 100 pixels in, and the version label is chained 10 pixels to its right.
        sl_grpDevice.putConstraint(SpringLayout.WEST, lblBsFinder, 100, SpringLayout.WEST, grpDevice);
        lblBsFinder.setFont(new Font("Dialog", Font.BOLD, 24));
        grpDevice.add(lblBsFinder);

        JLabel lblVersion = new JLabel(BSFinder.resourceManager.getString("bsFinder.lblVersion.text"));
        sl_grpDevice.putConstraint(SpringLayout.NORTH, lblVersion, 5, SpringLayout.NORTH, grpDevice);
        sl_grpDevice.putConstraint(SpringLayout.WEST, lblVersion, 10, SpringLayout.EAST, lblBsFinder);
        lblVersion.setFont(new Font("Dialog", Font.PLAIN, 24));
        grpDevice.add(lblVersion);

        JLabel lblLogo = new JLabel("");
        sl_contentPane.putConstraint(SpringLayout.NORTH, lblLogo, 30, SpringLayout.SOUTH, grpDevice);
        lblLogo.setFocusTraversalKeysEnabled(false);
        lblLogo.setFocusable(false);
        sl_contentPane.putConstraint(SpringLayout.WEST, lblLogo, 0, SpringLayout.WEST, grpDevice);
        // getResource returns null if the image is not on the classpath, and ImageIcon then fails,
        // ending construction.
        lblLogo.setIcon(new ImageIcon(About.class.getResource("/images/logo.gif")));
        contentPane.add(lblLogo);

        JLabel lblPrirelor = new JLabel("Example Corp");
        // This label sits 35 pixels right of the logo and top-aligned with it; the address label
        // below shares its left edge.
        sl_contentPane.putConstraint(SpringLayout.WEST, lblPrirelor, 35, SpringLayout.EAST, lblLogo);
        sl_contentPane.putConstraint(SpringLayout.NORTH, lblPrirelor, 0, SpringLayout.NORTH, lblLogo);
        lblPrirelor.setFont(new Font("Arial", Font.BOLD, 16));
        contentPane.add(lblPrirelor);

        JLabel lblAddress = new JLabel(BSFinder.resourceManager.getString("About.this.adress"));
        lblAddress.setFont(new Font("Arial", Font.PLAIN, 12));
        sl_contentPane.putConstraint(SpringLayout.NORTH, lblAddress, 5, SpringLayout.SOUTH, lblPrirelor);
        sl_contentPane.putConstraint(SpringLayout.WEST, lblAddress, 0, SpringLayout.WEST, lblPrirelor);
        contentPane.add(lblAddress);

        JButton btnOK = new JButton("OK");
        // The button is placed a fixed 235 pixels from the left and 10 above the bottom, so it
        // stays centred only at this width.
        sl_contentPane.putConstraint(SpringLayout.WEST, btnOK, 235, SpringLayout.WEST, contentPane);
        sl_contentPane.putConstraint(SpringLayout.SOUTH, btnOK, -10, SpringLayout.SOUTH, contentPane);
        btnOK.setMinimumSize(new Dimension(55, 23));
        btnOK.setMaximumSize(new Dimension(55, 23));
        contentPane.add(btnOK);

        btnOK.setActionCommand("Cancel");
        // Hiding first ends the modal wait; the closing event then applies the default close
        // operation set in configDialog.
        btnOK.addActionListener(event -> {
            setVisible(false);
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        });

        // add escape watch
        Action escapeAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispatchEvent(new WindowEvent(About.this, WindowEvent.WINDOW_CLOSING));
            }
        };

        // WHEN_IN_FOCUSED_WINDOW makes Escape work anywhere in the dialog; the "Esc" key ties this
        // input map entry to the action map entry below.
        btnOK.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "Esc");
        btnOK.getActionMap().put("Esc", escapeAction);
    }
}
