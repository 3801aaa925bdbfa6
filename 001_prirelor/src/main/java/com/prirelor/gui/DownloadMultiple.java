package com.prirelor.gui;

import com.prirelor.gui.renderer.UpdateTableCellRenderer;
import com.prirelor.thread.Bootp;
import com.prirelor.unit.Board;

import java.awt.Dialog;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;
import java.util.MissingResourceException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class DownloadMultiple extends JDialog {
	private static final long serialVersionUID = 1L;
	private static DownloadMultiple dialog = null;
	private File selectedFile = null;
	private final JPanel contentPane;
	private DefaultTableModel defaultModel;
	private JButton btnProgram = null;
	private JButton btnClose = null;
	private JButton btnCancel = null;
	private JLabel lblState = null;
	private JLabel lblMessage = null;
	private JTextField tfFile = null;
	private JTable table;
	private Bootp bootp = null;

	public static void downloadDialog(JFrame frame, List<Board> boardList) {
		try {
			dialog = new DownloadMultiple(frame, boardList);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setModalityType(Dialog.ModalityType.MODELESS);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true, if this dialog is running right now.
	 * 
	 * @return Returns true if this dialog was opened within this application, false otherwise.
	 */
	public static boolean isRunning() {
		return (dialog != null);
	}

	private Boolean fileExists(String path) {
		File f = new File(path);

		if (f.exists() && !f.isDirectory()) {
			return true;
		}
		return false;
	}

	public void setProgress(int row, int percentage) {
		table.getModel().setValueAt(Integer.valueOf(percentage), row, 3);
	}

	/**
	 * Create the dialog.
	 */
	@SuppressWarnings({ "rawtypes", "serial" })
	public DownloadMultiple(JFrame frame, final List<Board> boardList) {
		super(frame);
		selectedFile = new File(BSFinder.prefs.get("target_file", ""));
		setTitle(BSFinder.resourceManager.getString("DownloadMultiple.this.title"));
		setBounds(100, 100, 555, 370);

		contentPane = new JPanel();
		contentPane.setBorder(null);
		setContentPane(contentPane);
		SpringLayout sl_contentPane = new SpringLayout();
		contentPane.setLayout(sl_contentPane);

		JLabel lblLogo = new JLabel("");
		lblLogo.setIcon(new ImageIcon(DownloadMultiple.class.getResource("/images/logo.gif")));
		sl_contentPane.putConstraint(SpringLayout.NORTH, lblLogo, 10, SpringLayout.NORTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.WEST, lblLogo, 10, SpringLayout.WEST, contentPane);
		contentPane.add(lblLogo);

		JPanel grpBinFile = new JPanel();
		sl_contentPane.putConstraint(SpringLayout.NORTH, grpBinFile, 20, SpringLayout.NORTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.WEST, grpBinFile, 10, SpringLayout.EAST, lblLogo);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, grpBinFile, 70, SpringLayout.NORTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.EAST, grpBinFile, -10, SpringLayout.EAST, contentPane);
		grpBinFile.setBorder(new TitledBorder(null, BSFinder.resourceManager.getString("DownloadMultiple.grpBinFile.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		contentPane.add(grpBinFile);
		SpringLayout sl_grpBinFile = new SpringLayout();
		grpBinFile.setLayout(sl_grpBinFile);

		tfFile = new JTextField();
		sl_grpBinFile.putConstraint(SpringLayout.WEST, tfFile, 10, SpringLayout.WEST, grpBinFile);
		tfFile.setText(selectedFile.getAbsolutePath());
		grpBinFile.add(tfFile);
		tfFile.setColumns(10);

		JButton btnBinFile = new JButton(BSFinder.resourceManager.getString("btnBinFile.text"));
		btnBinFile.addActionListener(event -> {
			JFileChooser fc = new JFileChooser(tfFile.getText());
			int returnVal = fc.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				selectedFile = fc.getSelectedFile();
				tfFile.setText(selectedFile.getAbsolutePath());
				BSFinder.prefs.put("target_file", selectedFile.getAbsolutePath());
				btnProgram.setEnabled(true);
			}
		});
		sl_grpBinFile.putConstraint(SpringLayout.NORTH, tfFile, 3, SpringLayout.NORTH, btnBinFile);
		sl_grpBinFile.putConstraint(SpringLayout.EAST, tfFile, -10, SpringLayout.WEST, btnBinFile);
		sl_grpBinFile.putConstraint(SpringLayout.NORTH, btnBinFile, 0, SpringLayout.NORTH, grpBinFile);
		sl_grpBinFile.putConstraint(SpringLayout.EAST, btnBinFile, -10, SpringLayout.EAST, grpBinFile);
		grpBinFile.add(btnBinFile);

		btnClose = new JButton(BSFinder.resourceManager.getString("btnClose.text"));
		sl_contentPane.putConstraint(SpringLayout.EAST, btnClose, -10, SpringLayout.EAST, contentPane);
		btnClose.addActionListener(event -> {
			setVisible(false);
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			dialog = null;
		});
		contentPane.add(btnClose);
		getRootPane().setDefaultButton(btnClose);

		btnCancel = new JButton(BSFinder.resourceManager.getString("btnCancel.text"));
		btnCancel.setEnabled(false);
		btnCancel.addActionListener(event -> {
			// abort a running update
			if (bootp != null)
				bootp.abortBootPUpdate();
			setVisible(false);
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			dialog = null;
		});
		sl_contentPane.putConstraint(SpringLayout.NORTH, btnCancel, 0, SpringLayout.NORTH, btnClose);
		sl_contentPane.putConstraint(SpringLayout.EAST, btnCancel, -10, SpringLayout.WEST, btnClose);
		contentPane.add(btnCancel);

		btnProgram = new JButton(BSFinder.resourceManager.getString("btnProgram.text"));
		if (!fileExists(selectedFile.getAbsolutePath()))
			btnProgram.setEnabled(false);
		btnProgram.addActionListener(event -> {
			try {
				bootp = new Bootp(dialog, boardList, selectedFile);
				Thread thread = new Thread(bootp);
				thread.start();
			} catch (IOException e1) {
				setMessage("MBootServer.message.fileErr");
				setProgrammingActive(false);
				bootp = null;
			}
		});
		sl_contentPane.putConstraint(SpringLayout.NORTH, btnProgram, 0, SpringLayout.NORTH, btnClose);
		sl_contentPane.putConstraint(SpringLayout.EAST, btnProgram, -10, SpringLayout.WEST, btnCancel);
		contentPane.add(btnProgram);

		lblState = new JLabel("");
		sl_contentPane.putConstraint(SpringLayout.WEST, lblState, -150, SpringLayout.EAST, contentPane);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, lblState, -5, SpringLayout.SOUTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.EAST, lblState, 0, SpringLayout.EAST, contentPane);
		contentPane.add(lblState);

		JSeparator SepVert = new JSeparator();
		sl_contentPane.putConstraint(SpringLayout.NORTH, SepVert, -20, SpringLayout.SOUTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.WEST, SepVert, -2, SpringLayout.WEST, lblState);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, SepVert, 0, SpringLayout.SOUTH, contentPane);
		SepVert.setOrientation(SwingConstants.VERTICAL);
		contentPane.add(SepVert);

		lblMessage = new JLabel("");
		sl_contentPane.putConstraint(SpringLayout.WEST, lblMessage, 10, SpringLayout.WEST, contentPane);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, lblMessage, -5, SpringLayout.SOUTH, contentPane);
		sl_contentPane.putConstraint(SpringLayout.EAST, lblMessage, -2, SpringLayout.EAST, SepVert);
		contentPane.add(lblMessage);

		JSeparator SepHorz = new JSeparator();
		sl_contentPane.putConstraint(SpringLayout.SOUTH, btnClose, -20, SpringLayout.SOUTH, SepHorz);
		sl_contentPane.putConstraint(SpringLayout.WEST, SepHorz, 0, SpringLayout.WEST, contentPane);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, SepHorz, -1, SpringLayout.NORTH, SepVert);
		sl_contentPane.putConstraint(SpringLayout.EAST, SepHorz, 0, SpringLayout.EAST, contentPane);
		contentPane.add(SepHorz);

		JScrollPane scrollPane = new JScrollPane();
		sl_contentPane.putConstraint(SpringLayout.NORTH, scrollPane, 10, SpringLayout.SOUTH, lblLogo);
		sl_contentPane.putConstraint(SpringLayout.WEST, scrollPane, 10, SpringLayout.WEST, contentPane);
		sl_contentPane.putConstraint(SpringLayout.SOUTH, scrollPane, -20, SpringLayout.NORTH, btnClose);
		sl_contentPane.putConstraint(SpringLayout.EAST, scrollPane, -10, SpringLayout.EAST, contentPane);
		contentPane.add(scrollPane);

		defaultModel = new DefaultTableModel(new Object[][] {}, //
				new String[] { //
						BSFinder.resourceManager.getString("DevName"), //
						BSFinder.resourceManager.getString("MAC"), //
						BSFinder.resourceManager.getString("IP"), //
						BSFinder.resourceManager.getString("Progress"), //
				}) //
		{
			private static final long serialVersionUID = 1L;
			Class[] columnTypes = new Class[] { String.class, String.class, String.class, Integer.class };

			@Override
			public Class getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}

			boolean[] columnEditables = new boolean[] { false, false, false, false };

			@Override
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		};

		table = new JTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFillsViewportHeight(true);
		table.setModel(defaultModel);
		table.getColumnModel().getColumn(0).setPreferredWidth(15);
		table.getColumnModel().getColumn(1).setPreferredWidth(15);
		table.getColumnModel().getColumn(2).setPreferredWidth(15);
		table.getColumnModel().getColumn(3).setPreferredWidth(40);
		table.setDefaultRenderer(Integer.class, new UpdateTableCellRenderer());
		scrollPane.setViewportView(table);

		addBoards(boardList);
	}

	private void addBoards(List<Board> boardList) {
		ListIterator<Board> itBoard = boardList.listIterator();
		Integer i = 0;
		while (itBoard.hasNext()) {
			Board board = itBoard.next();
			DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
			tableModel.addRow(new Object[] { board.getAppTitleAsString(),
					board.getMacAsString(), board.getIpAddr().getHostAddress(), -2 });
			i++;
		}
	}

	public void setProgrammingActive(boolean isActive) {
		if (isActive) {
			btnCancel.setEnabled(true);
			btnProgram.setEnabled(false);
			btnClose.setEnabled(false);
		} else {
			btnCancel.setEnabled(false);
			btnProgram.setEnabled(true);
			btnClose.setEnabled(true);
		}
	}

	public void setMessage(String text) {
		String result = "";
		try {
			result = BSFinder.resourceManager.getString(text);
		} catch (MissingResourceException e) {
		}
		lblMessage.setText(result);
	}

	public void setState(String text) {
		String result = "";
		try {
			result = BSFinder.resourceManager.getString(text);
		} catch (MissingResourceException e) {
		}
		lblState.setText(result);
	}
}
