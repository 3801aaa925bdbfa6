/*
 * Provides a modeless dialog that programs one firmware file into a list of boards. A static field
 * holds the most recently opened dialog: downloadDialog creates, places and shows it, isRunning
 * reports whether it is set, and the close paths reset it to null. The table holds one row per
 * board, in list order, with an Integer progress column. The Program button hands the static
 * dialog, the board list and the selected file to a Bootp runnable and starts it on a new thread.
 * setProgress, setProgrammingActive, setMessage and setState update the table, the buttons, the
 * message label and log, and the state label.
 */
package com.prirelor.gui;

import com.prirelor.gui.renderer.UpdateTableCellRenderer;
import com.prirelor.thread.Bootp;
import com.prirelor.unit.Board;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class DownloadMultiple extends JDialog
{
  private static final long serialVersionUID = 1L;
  /**
   * Set by downloadDialog and reset to null when the dialog closes; isRunning reads it, and the
   * Program button passes it to Bootp.
   */
  private static DownloadMultiple dialog = null;
  /**
   * File to program. It starts from the path saved under target_file in the preferences, and the
   * file chooser replaces it.
   */
  private File selectedFile = null;
  private JPanel contentPane;
  private DefaultTableModel defaultModel;
  private JButton btnProgram = null;
  private JButton btnClose = null;
  private JButton btnCancel = null;
  private JLabel lblState = null;
  private JTextArea textAreaMessages = null;
  private JLabel lblMessage = null;
  private JTextField tfFile = null;
  private JTable table;

  /**
   * Runner for the current programming job. It is null until Program is pressed, and set back to
   * null if setting it up throws an IOException.
   */
  private Bootp bootp = null;


  /**
   * Exceptions thrown while creating or placing the dialog are only printed, and the caller gets
   * no error.
   */
  public static void downloadDialog(final JFrame fParent, final List<Board> boardList)
  {
    try
    {
      dialog = new DownloadMultiple(fParent, boardList);
      // The size comes from setBounds in the constructor, 555 by 515.
      final Dimension dim = dialog.getSize();
      final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      final Point pos = fParent.getLocationOnScreen(); // (x/y) of top-left corner
      pos.x = pos.x + 20;
      pos.y = pos.y + 20;
      // If the dialog would pass the right screen edge, it is shifted left by the overflow. For
      // example, a parent at x 1500 on a 1920-wide screen gives 1520 + 555 = 2075, so x becomes
      // 1520 - 155 = 1365.
      if (pos.x + dim.getWidth() > screen.getWidth())
        pos.x = (int)(pos.x - ((pos.x + dim.getWidth()) - screen.getWidth()));
      // Same correction vertically: a parent at y 700 on a 1080-high screen gives 720 + 515 =
      // 1235, so y becomes 720 - 155 = 565.
      if (pos.y + dim.getHeight() > screen.getHeight())
        pos.y = (int)(pos.y - ((pos.y + dim.getHeight()) - screen.getHeight()));
      dialog.setLocation(pos);
      dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      dialog.addWindowListener(new WindowAdapter()
      {
        // closed from the title bar too: a download dialog may be opened again
        public void windowClosed(final WindowEvent aEvt)
        {
          dialog = null;
        }
      });
      // Modeless, so setVisible returns at once and the parent frame stays usable while
      // programming runs.
      dialog.setModalityType(Dialog.ModalityType.MODELESS);
      dialog.setVisible(true);
    }
    catch(final Exception e)
    {
      e.printStackTrace();
    }
  }


  /**
   * True from creation until the dialog is closed from the title bar or through Close or Cancel.
   */
  public static boolean isRunning()
  {
    return dialog != null;
  }


  /**
   * True only for a path that exists and is not a directory; the constructor uses it to decide
   * whether Program starts enabled.
   */
  private Boolean fileExists(final String path)
  {
    final File f = new File(path);
    if (f.exists() && !f.isDirectory())
      return true;

    return false;
  }


  /**
   * Writes to column 3, the Integer progress column drawn by UpdateTableCellRenderer. Because
   * addBoards adds rows in list order, row n is the board at index n of the list given to the
   * constructor.
   */
  public void setProgress(final int row, final int percentage)
  {
    table.getModel().setValueAt(percentage, row, 3);
  }


  public DownloadMultiple(final JFrame frame, final List<Board> boardList)
  {
    super(frame);
    // Selects the preferences node before reading the saved target_file path; the file chooser
    // selects it again before writing the new path.
    BSFinder.setPrefsNode(null);
    selectedFile = new File(BSFinder.prefs.get("target_file", ""));

    setTitle(BSFinder.resourceManager.getString("DownloadMultiple.this.title")); //$NON-NLS-1$
    setBounds(100, 100, 555, 515);
    contentPane = new JPanel();
    contentPane.setBorder(null);
    setContentPane(contentPane);
    final SpringLayout sl_contentPane = new SpringLayout();
    contentPane.setLayout(sl_contentPane);

    final JLabel lblLogo = new JLabel("");
    lblLogo.setIcon(new ImageIcon(DownloadMultiple.class.getResource("/images/logo.gif")));
    sl_contentPane.putConstraint(SpringLayout.NORTH, lblLogo, 10, SpringLayout.NORTH, contentPane);
    sl_contentPane.putConstraint(SpringLayout.WEST, lblLogo, 10, SpringLayout.WEST, contentPane);
    contentPane.add(lblLogo);

    final JPanel grpBinFile = new JPanel();
    sl_contentPane.putConstraint(SpringLayout.NORTH, grpBinFile, 20, SpringLayout.NORTH, contentPane);
    sl_contentPane.putConstraint(SpringLayout.WEST, grpBinFile, 10, SpringLayout.EAST, lblLogo);
    sl_contentPane.putConstraint(SpringLayout.SOUTH, grpBinFile, 70, SpringLayout.NORTH, contentPane);
    sl_contentPane.putConstraint(SpringLayout.EAST, grpBinFile, -10, SpringLayout.EAST, contentPane);
    grpBinFile.setBorder(new TitledBorder(null, BSFinder.resourceManager.getString("DownloadMultiple.grpBinFile.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null, null)); //$NON-NLS-1$
    contentPane.add(grpBinFile);

    final SpringLayout sl_grpBinFile = new SpringLayout();
    grpBinFile.setLayout(sl_grpBinFile);

    tfFile = new JTextField();
    sl_grpBinFile.putConstraint(SpringLayout.WEST, tfFile, 10, SpringLayout.WEST, grpBinFile);
    tfFile.setText(selectedFile.getAbsolutePath());
    grpBinFile.add(tfFile);
    tfFile.setColumns(10);

    final JButton btnBinFile = new JButton(BSFinder.resourceManager.getString("btnBinFile.text"));
    btnBinFile.addActionListener(event ->
    {
      // The chooser opens at the path in the text field. If it is cancelled, the file, the saved
      // preference and the Program button are left unchanged.
      final JFileChooser fc = new JFileChooser(tfFile.getText());
      int returnVal = fc.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION)
      {
        // getting the selected Bin File
        selectedFile = fc.getSelectedFile();
        tfFile.setText(selectedFile.getAbsolutePath());
        BSFinder.setPrefsNode(null);
        BSFinder.prefs.put("target_file", selectedFile.getAbsolutePath()); // save target path to preferences

        btnProgram.setEnabled(true); // enable Button Program
      }
    });
    sl_grpBinFile.putConstraint(SpringLayout.NORTH, tfFile, 3, SpringLayout.NORTH, btnBinFile);
    sl_grpBinFile.putConstraint(SpringLayout.EAST, tfFile, -10, SpringLayout.WEST, btnBinFile);
    sl_grpBinFile.putConstraint(SpringLayout.NORTH, btnBinFile, 0, SpringLayout.NORTH, grpBinFile);
    sl_grpBinFile.putConstraint(SpringLayout.EAST, btnBinFile, -10, SpringLayout.EAST, grpBinFile);
    grpBinFile.add(btnBinFile);


    btnClose = new JButton(BSFinder.resourceManager.getString("btnClose.text"));
    sl_contentPane.putConstraint(SpringLayout.EAST, btnClose, -10, SpringLayout.EAST, contentPane);
    btnClose.addActionListener(event ->
    {
      // Hides the dialog, then sends WINDOW_CLOSING, so DISPOSE_ON_CLOSE disposes it and
      // windowClosed clears the static field; the field is also cleared here directly.
      setVisible(false);
      dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
      dialog = null;
    });
    contentPane.add(btnClose);

    // Enter triggers Close unless another button has taken the default.
    getRootPane().setDefaultButton(btnClose); // change default button

    btnCancel = new JButton(BSFinder.resourceManager.getString("btnCancel.text"));
    // Cancel starts disabled; only setProgrammingActive(true) enables it.
    btnCancel.setEnabled(false);
    btnCancel.addActionListener(event ->
    {
      // Aborts a running job before closing. The null check covers a Cancel when no job was ever
      // created, or when creating one failed.
      if (bootp != null)
      {
        bootp.abortBootPUpdate();
      }
      setVisible(false);

      dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
      dialog = null;
    });
    sl_contentPane.putConstraint(SpringLayout.NORTH, btnCancel, 0, SpringLayout.NORTH, btnClose);
    sl_contentPane.putConstraint(SpringLayout.EAST, btnCancel, -10, SpringLayout.WEST, btnClose);
    contentPane.add(btnCancel);


    btnProgram = new JButton(BSFinder.resourceManager.getString("btnProgram.text"));
    // Program starts disabled when the saved path is not an existing regular file; approving any
    // file in the chooser enables it.
    if (!fileExists(selectedFile.getAbsolutePath()))
      btnProgram.setEnabled(false);
    btnProgram.addActionListener(event ->
    {
      try
      {
        // Passes the static dialog, which is this instance when the dialog was opened through
        // downloadDialog. If the Bootp constructor throws an IOException, the error goes to the
        // message label and log with no board prefix, and the buttons return to the idle state.
        bootp = new Bootp(dialog, boardList, selectedFile);
        Thread thread = new Thread(bootp);
        thread.start();
      }
      catch(IOException e1)
      {
        setMessage("MBootServer.message.fileErr", null);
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

    final JScrollPane scrollPaneDevices = new JScrollPane();
    sl_contentPane.putConstraint(SpringLayout.NORTH, scrollPaneDevices, 10, SpringLayout.SOUTH, lblLogo);
    sl_contentPane.putConstraint(SpringLayout.WEST, scrollPaneDevices, 10, SpringLayout.WEST, contentPane);
    sl_contentPane.putConstraint(SpringLayout.SOUTH, scrollPaneDevices, 150, SpringLayout.SOUTH, lblLogo);
    sl_contentPane.putConstraint(SpringLayout.EAST, scrollPaneDevices, -10, SpringLayout.EAST, contentPane);
    contentPane.add(scrollPaneDevices);

    // Four columns: name, MAC, IP and progress. Only progress is typed Integer, so the renderer
    // registered for Integer.class applies to that column alone, and every cell is read-only.
    defaultModel = new DefaultTableModel(new Object[][] {},
        new String[] {
            BSFinder.resourceManager.getString("DevName"), BSFinder.resourceManager.getString("MAC"), BSFinder.resourceManager.getString("IP"),  BSFinder.resourceManager.getString("Progress") //$NON-NLS-1$ //$NON-NLS-2$
        })
    {
      private static final long serialVersionUID = 1L;
      Class[] columnTypes = new Class[] {
          String.class, String.class, String.class, Integer.class
      };

      public Class getColumnClass(int columnIndex)
      {
        return columnTypes[columnIndex];
      }
      boolean[] columnEditables = new boolean[] {
          false, false, false, false
      };

      public boolean isCellEditable(int row, int column)
      {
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
    // Progress gets the widest preferred width, 40 against 15 for each text column; the table
    // shares out the space in these proportions.
    table.getColumnModel().getColumn(3).setPreferredWidth(40);
    table.setDefaultRenderer(Integer.class, new UpdateTableCellRenderer());

    scrollPaneDevices.setViewportView(table);

    // Rows are added here, before any programming can start, so setProgress always finds one row
    // per board.
    addBoards(boardList);

    final JLabel lblMessages = new JLabel("Messages:");
    sl_contentPane.putConstraint(SpringLayout.NORTH, lblMessages, 5, SpringLayout.SOUTH, scrollPaneDevices);
    sl_contentPane.putConstraint(SpringLayout.WEST, lblMessages, 10, SpringLayout.WEST, contentPane);
    contentPane.add(lblMessages);

    final JScrollPane scrollPaneMessages = new JScrollPane();
    sl_contentPane.putConstraint(SpringLayout.NORTH, scrollPaneMessages, 3, SpringLayout.SOUTH, lblMessages);
    sl_contentPane.putConstraint(SpringLayout.WEST, scrollPaneMessages, 10, SpringLayout.WEST, contentPane);
    sl_contentPane.putConstraint(SpringLayout.SOUTH, scrollPaneMessages, -10, SpringLayout.NORTH, btnProgram);
    sl_contentPane.putConstraint(SpringLayout.EAST, scrollPaneMessages, -10, SpringLayout.EAST, contentPane);
    contentPane.add(scrollPaneMessages);

    textAreaMessages = new JTextArea();
    scrollPaneMessages.setViewportView(textAreaMessages);

    final JSeparator SepVert = new JSeparator();
    // A vertical separator in the bottom 20 pixels splits the message label on the left from the
    // 150-pixel-wide state label on the right.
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

    final JSeparator SepHorz = new JSeparator();
    // The horizontal separator sits just above that bottom strip, and the Close button, which the
    // other buttons align to, is anchored 20 pixels above the separator.
    sl_contentPane.putConstraint(SpringLayout.SOUTH, btnClose, -20, SpringLayout.SOUTH, SepHorz);
    sl_contentPane.putConstraint(SpringLayout.WEST, SepHorz, 0, SpringLayout.WEST, contentPane);
    sl_contentPane.putConstraint(SpringLayout.SOUTH, SepHorz, -1, SpringLayout.NORTH, SepVert);
    sl_contentPane.putConstraint(SpringLayout.EAST, SepHorz, 0, SpringLayout.EAST, contentPane);
    contentPane.add(SepHorz);
  }


  /**
   * Adds one row per board in list order, each with its progress set to PROG_STARTING, so row
   * indices match list indices.
   */
  private void addBoards(final List<Board> boardList)
  {
    final ListIterator<Board> itBoard =  boardList.listIterator();

    Integer i = 0;
    while(itBoard.hasNext())
    {
      final Board board = itBoard.next();

      // Get the table model
      DefaultTableModel tableModel = (DefaultTableModel)table.getModel();
      tableModel.addRow(new Object[] {board.getAppTitleAsString(), board.getMacAsString(), board.getIpAddr().getHostAddress(), UpdateTableCellRenderer.PROG_STARTING});
      i++;
    }
  }


  /**
   * While programming, only Cancel is enabled; otherwise Program and Close are enabled and Cancel
   * is disabled.
   */
  public void setProgrammingActive(boolean isActive)
  {
    if (isActive)
    {
      btnCancel.setEnabled(true);
      btnProgram.setEnabled(false);
      btnClose.setEnabled(false);
    }
    else
    {
      btnCancel.setEnabled(false);
      btnProgram.setEnabled(true);
      btnClose.setEnabled(true);
    }
  }

	/**
	 * Updates only the status label, not the log. A key missing from the resource bundle gives an
	 * empty message instead of an exception.
	 */
	public void setMessage(String text) {
		String result = "";
		try {
			result = BSFinder.resourceManager.getString(text);
		} catch (MissingResourceException e) {
		}
		lblMessage.setText(result);
	}


  public void setMessage(final String text, final Board board)
  {
    String result = "";
    String ipAddr = "";
    try
    {
      result = BSFinder.resourceManager.getString(text);
    }
    catch(final MissingResourceException e)
    {
    }

    if (board != null)
      ipAddr =  board.getIpAddr().getHostAddress() + ": ";

    lblMessage.setText(result);
    textAreaMessages.append(ipAddr + result + "\n");
  }


  /**
   * Same lookup as setMessage, but the result goes to the state label at the lower right, and a
   * missing key gives an empty label.
   */
  public void setState(final String text)
  {
    String result = "";
    try
    {
      result = BSFinder.resourceManager.getString(text);
    }
    catch(final MissingResourceException e)
    {
    }
    lblState.setText(result);
  }
}
