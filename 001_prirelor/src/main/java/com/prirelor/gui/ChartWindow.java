package com.prirelor.gui;

import com.prirelor.thread.HistoryRendererThread;
import com.prirelor.unit.Board;
import com.prirelor.utils.Constants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.regex.PatternSyntaxException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class ChartWindow extends JFrame {
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private Board board;
	private JTextField textField;
	private JPanel _24hChartPanel;
	private JPanel _10sChartPanel;
	private JLabel lbl24h;
	private JLabel lbl10s;

	private HistoryRendererThread history24hDataRenderer;
	private HistoryRendererThread history10sDataRenderer;

	/**
	 * Create the frame.
	 */
	public ChartWindow(Board board) throws PatternSyntaxException {
		Image icon = new ImageIcon(BSFinder.class.getResource("/images/logo_small.gif")).getImage();
		this.setIconImage(icon);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent evt) {
				ChartWindow window = (ChartWindow) evt.getSource();
				// stopping all threads for this window
				HistoryRendererThread renderer = window.getDataRenderer(true);
				if (renderer != null)
					renderer.stop();
				renderer = window.getDataRenderer(false);
				if (renderer != null)
					renderer.stop();
				BSFinder.saveWindowPos("window/history", window);
				Board board = window.getBoard();
				board.setHistoryActive(false);
				board.getHttpWorker().resume();
			}
		});
		this.board = board;
		this.board.setHistoryActive(true);
		this.board.getHttpWorker().pause();

		history24hDataRenderer = new HistoryRendererThread(Constants.ChartMode.H24, this);

		setTitle(BSFinder.resourceManager.getString("ChartWindow.this.title"));
		BSFinder.setWindowPos("window/history", this, 100, 100, 900, 600);

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);

		JPanel grpDevice = new JPanel();
		grpDevice.setFocusTraversalKeysEnabled(false);
		grpDevice.setFocusable(false);
		grpDevice.setBorder(new TitledBorder(null, BSFinder.resourceManager.getString("TagDevice"),
				TitledBorder.LEADING, TitledBorder.TOP, null, null));

		JLabel lblLogo = new JLabel("");
		lblLogo.setFocusable(false);
		lblLogo.setPreferredSize(new Dimension(150, 90));
		lblLogo.setFocusTraversalKeysEnabled(false);
		lblLogo.setIcon(new ImageIcon(ChartWindow.class.getResource("/images/logo_small.gif")));

		textField = new JTextField();
		textField.setEditable(false);
		textField.setColumns(10);

		JTabbedPane tabbedPane = new JTabbedPane();

		lbl24h = new JLabel("");
		lbl24h.setHorizontalAlignment(SwingConstants.CENTER);
		lbl24h.setVerticalAlignment(SwingConstants.CENTER);
		lbl24h.setPreferredSize(new Dimension(100, 100));
		lbl24h.setFocusable(false);
		lbl24h.setFocusTraversalKeysEnabled(false);
		lbl24h.setIcon(new ImageIcon(ChartWindow.class.getResource("/images/ajax_loader.gif")));

		_24hChartPanel = new JPanel();
		tabbedPane.addTab(BSFinder.resourceManager.getString("24h.text"), null, _24hChartPanel, null);
		_24hChartPanel.setLayout(new BorderLayout(0, 0));
		_24hChartPanel.add(lbl24h);

		lbl10s = new JLabel("");
		lbl10s.setHorizontalAlignment(SwingConstants.CENTER);
		lbl10s.setVerticalAlignment(SwingConstants.CENTER);
		lbl10s.setPreferredSize(new Dimension(100, 100));
		lbl10s.setFocusable(false);
		lbl10s.setFocusTraversalKeysEnabled(false);
		lbl10s.setIcon(new ImageIcon(ChartWindow.class.getResource("/images/ajax_loader.gif")));

		_10sChartPanel = new JPanel();
		tabbedPane.addTab(BSFinder.resourceManager.getString("10s.text"), null, _10sChartPanel, null);
		_10sChartPanel.setLayout(new BorderLayout(0, 0));
		_10sChartPanel.add(lbl10s);
		GroupLayout gl_contentPane = new GroupLayout(contentPane);
		gl_contentPane.setHorizontalGroup(
			gl_contentPane.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addGap(10)
					.addComponent(lblLogo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
					.addGap(12)
					.addComponent(grpDevice, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
					.addGap(5))
				.addGroup(gl_contentPane.createSequentialGroup()
					.addGap(5)
					.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 604, Short.MAX_VALUE)
					.addGap(5))
		);
		gl_contentPane.setVerticalGroup(
			gl_contentPane.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addGap(10)
					.addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING, false)
						.addComponent(lblLogo, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						.addGroup(gl_contentPane.createSequentialGroup()
							.addGap(17)
							.addComponent(grpDevice, GroupLayout.PREFERRED_SIZE, 56, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, 17, Short.MAX_VALUE)))
					.addGap(6)
					.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
					.addGap(5))
		);
		GroupLayout gl_grpDevice = new GroupLayout(grpDevice);
		gl_grpDevice.setHorizontalGroup(
			gl_grpDevice.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_grpDevice.createSequentialGroup()
					.addGap(15)
					.addComponent(textField, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
					.addGap(15))
		);
		gl_grpDevice.setVerticalGroup(
			gl_grpDevice.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_grpDevice.createSequentialGroup()
					.addGap(4)
					.addComponent(textField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
		);
		grpDevice.setLayout(gl_grpDevice);
		contentPane.setLayout(gl_contentPane);

		textField.setText(board.toString());

		new Thread(history24hDataRenderer).start();
		new Thread(new History24hRendererFirstReadyChecker(this)).start();

		setVisible(true);
	}

	public Board getBoard() {
		return this.board;
	}

	public HistoryRendererThread getDataRenderer(boolean is24h) {
		if (is24h) {
			return this.history24hDataRenderer;
		} else {
			return this.history10sDataRenderer;
		}
	}

	public void setDataRenderer(boolean is24h, HistoryRendererThread dataRenderer) {
		if (is24h) {
			this.history24hDataRenderer = dataRenderer;
		} else {
			this.history10sDataRenderer = dataRenderer;
		}
	}

	public JPanel getChartPanel(boolean is24h) {
		if (is24h) {
			return this._24hChartPanel;
		}
		return this._10sChartPanel;
	}

	public void hideLabel(boolean is24h) {
		if (is24h) {
			this.lbl24h.setVisible(false);
		} else {
			this.lbl10s.setVisible(false);
		}
	}

	public void showLoader(boolean is24h) {
		if (is24h) {
			lbl24h.setText(null);
			lbl24h.setIcon(new ImageIcon(ChartWindow.class.getResource("/images/ajax_loader.gif")));
			lbl24h.setVisible(true);
		} else {
			lbl10s.setText(null);
			lbl10s.setIcon(new ImageIcon(ChartWindow.class.getResource("/images/ajax_loader.gif")));
			lbl10s.setVisible(true);
		}
	}

	public void showNoData(boolean is24h) {
		if (is24h) {
			lbl24h.setText(BSFinder.resourceManager.getString("no_data"));
			lbl24h.setIcon(null);
			lbl24h.setVisible(true);
		} else {
			lbl10s.setText(BSFinder.resourceManager.getString("no_data"));
			lbl10s.setIcon(null);
			lbl10s.setVisible(true);
		}
	}
}
