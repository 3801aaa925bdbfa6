/*
 * Opens a window that shows the history of one board in two tabs, a 24-hour chart and a 10-second
 * chart, each panel starting with a centred label that shows a loading animation. Construction
 * marks the board's history as active and pauses its worker. It then starts the 24h renderer on
 * its own thread, plus a checker thread that later creates the 10s renderer, starts it and stores
 * it through setDataRenderer. Closing the window stops whichever renderers exist, saves the window
 * position, clears the history flag and resumes the worker, which undoes the constructor's setup.
 * Each public accessor takes a boolean: true selects the 24h member and false the 10s member.
 */
package com.prirelor.gui;

import com.prirelor.thread.HistoryRendererThread;
import com.prirelor.unit.Board;
import com.prirelor.utils.Constants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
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

/**
 * Window for displaying and refreshing the "history" chart.
 */
public class ChartWindow extends JFrame
{
  private static final long serialVersionUID = 1L;
  private JPanel contentPane;
  private Board board;
  /**
   * Read-only text field showing the board's toString; it is filled near the end of construction.
   */
  private JTextField textField;
  private JPanel chartPanel24h;
  private JPanel chartPanel10s;
  /**
   * Placeholder labels inside the two chart panels. Each shows either the loader icon or the
   * no-data text, and hideLabel hides it.
   */
  private JLabel lbl24h;
  private JLabel lbl10s;
  /**
   * Created in the constructor with this window as an argument, and started on a new thread before
   * the window becomes visible.
   */
  private HistoryRendererThread history24hDataRenderer;
  /**
   * Stays null until the checker thread sees the 24h renderer ready and stores a new renderer
   * here, which is why the closing handler tests it for null.
   */
  private HistoryRendererThread history10sDataRenderer;

  /**
   * Constructor.
   *
   * @param fParent frame which is parent of the dialog
   * @param aBoard the board to be used for this chart window
   * @throws PatternSyntaxException
   */
  public ChartWindow(final JFrame fParent, final Board aBoard) throws PatternSyntaxException
  {
    // The icon is looked up relative to BSFinder's class, while the logo label below loads the
    // same image relative to this class.
    final Image icon = new ImageIcon(BSFinder.class.getResource("/images/logo_small.gif")).getImage(); //$NON-NLS-1$
    setIconImage(icon);
    // With DISPOSE_ON_CLOSE, windowClosing runs first and the window is then disposed; the cleanup
    // is therefore done in windowClosing, and windowClosed is left empty.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    addWindowListener(new WindowAdapter()
    {
      public void windowClosed(final WindowEvent aEvt)
      {
      }

      public void windowClosing(final WindowEvent aEvt)
      {
        // Renderers are fetched through the getters at close time rather than captured here, so a
        // 10s renderer created after construction is stopped too. Both null checks are needed
        // because either field may still be empty.
        final ChartWindow window = (ChartWindow)aEvt.getSource();
        HistoryRendererThread ahr = window.getDataRenderer(true);
        if (null != ahr)
          ahr.stop();
        ahr = window.getDataRenderer(false);
        if (null != ahr)
          ahr.stop();
        // Saves under the same key the constructor passes to setWindowPos.
        BSFinder.saveWindowPos("window/history", window); ////$NON-NLS-1$
        final Board board = window.getBoard();
        // Clears the history flag and resumes the worker that the constructor paused, so the board
        // returns to its normal state once the window is gone.
        board.setHistoryActive(false);
        board.getWorker().resume();
      }
    });

    board = aBoard;
    // The worker stays paused for as long as this window is open; only the closing handler resumes
    // it.
    board.setHistoryActive(true);
    board.getWorker().pause();

    // Only the 24h renderer is built here; the 10s one is created by the checker thread once this
    // one reports ready.
    history24hDataRenderer = new HistoryRendererThread(Constants.ChartMode.H24, this);

    // Default size is 800 by 500, placed 20 pixels right of and below the parent's top-left corner
    // before it is clamped to the screen.
    final Dimension dim = new Dimension(820 - 20, 500);
    final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    final Point pos = fParent.getLocationOnScreen(); // (x/y) of top-left corner
    pos.x = pos.x + 20;
    pos.y = pos.y + 20;
    // If the window would pass the right screen edge, it is shifted left by the overflow. For
    // example, a parent at x 1200 on a 1920-wide screen gives 1220 + 800 = 2020, so x becomes 1220
    // - 100 = 1120.
    if (pos.x + dim.getWidth() > screen.getWidth())
      pos.x = (int)(pos.x - ((pos.x + dim.getWidth()) - screen.getWidth()));
    // Same correction vertically: a parent at y 700 on a 1080-high screen gives 720 + 500 = 1220,
    // so y becomes 720 - 140 = 580.
    if (pos.y + dim.getHeight() > screen.getHeight())
      pos.y = (int)(pos.y - ((pos.y + dim.getHeight()) - screen.getHeight()));
    setTitle(BSFinder.resourceManager.getString("ChartWindow.this.title")); //$NON-NLS-1$

    // Hands the computed position and size to setWindowPos under the key that the closing handler
    // saves to.
    BSFinder.setWindowPos("window/history", this, pos.x, pos.y, (int)dim.getWidth(), (int)dim.getHeight()); ////$NON-NLS-1$

    contentPane = new JPanel();
    contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
    setContentPane(contentPane);

    final JPanel grpDevice = new JPanel();
    // The device group, the logo and both placeholder labels are kept out of focus traversal; the
    // read-only text field is the one focusable part of the header.
    grpDevice.setFocusTraversalKeysEnabled(false);
    grpDevice.setFocusable(false);
    grpDevice.setBorder(new TitledBorder(null, BSFinder.resourceManager.getString("TagDevice"), TitledBorder.LEADING, TitledBorder.TOP, null, null)); //$NON-NLS-1$

    final JLabel lblLogo = new JLabel("");
    lblLogo.setFocusable(false);
    lblLogo.setPreferredSize(new Dimension(150, 90));
    lblLogo.setFocusTraversalKeysEnabled(false);
    lblLogo.setIcon(new ImageIcon(ChartWindow.class.getResource("/images/logo_small.gif")));

    textField = new JTextField();
    textField.setEditable(false);
    textField.setColumns(10);

    final JTabbedPane tabbedPane = new JTabbedPane();

    lbl24h = new JLabel("");
    lbl24h.setHorizontalAlignment(SwingConstants.CENTER);
    lbl24h.setVerticalAlignment(SwingConstants.CENTER);
    lbl24h.setPreferredSize(new Dimension(100, 100));
    lbl24h.setFocusable(false);
    lbl24h.setFocusTraversalKeysEnabled(false);
    lbl24h.setIcon(new ImageIcon(ChartWindow.class.getResource("/images/ajax_loader.gif")));

    chartPanel24h = new JPanel();
    tabbedPane.addTab(BSFinder.resourceManager.getString("24h.text"), null, chartPanel24h, null); //$NON-NLS-1$
    chartPanel24h.setLayout(new BorderLayout(0, 0));
    chartPanel24h.add(lbl24h);

    lbl10s = new JLabel("");
    lbl10s.setHorizontalAlignment(SwingConstants.CENTER);
    lbl10s.setVerticalAlignment(SwingConstants.CENTER);
    lbl10s.setPreferredSize(new Dimension(100, 100));
    lbl10s.setFocusable(false);
    lbl10s.setFocusTraversalKeysEnabled(false);
    lbl10s.setIcon(new ImageIcon(ChartWindow.class.getResource("/images/ajax_loader.gif")));

    chartPanel10s = new JPanel();
    tabbedPane.addTab(BSFinder.resourceManager.getString("10s.text"), null, chartPanel10s, null); //$NON-NLS-1$
    chartPanel10s.setLayout(new BorderLayout(0, 0));
    chartPanel10s.add(lbl10s);

    // The logo and device group share the top row and the tabbed pane fills the row below. Because
    // the tabbed pane and device group have a Short.MAX_VALUE maximum, they take the extra width,
    // and the tabbed pane also takes the extra height when the window grows.
    final GroupLayout gl_contentPane = new GroupLayout(contentPane);
    gl_contentPane.setHorizontalGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
        .addGroup(gl_contentPane.createSequentialGroup()
            .addGap(10)
            .addComponent(lblLogo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(12)
            .addComponent(grpDevice, GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
            .addGap(5))
        .addGroup(gl_contentPane.createSequentialGroup()
            .addGap(5)
            .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 604, Short.MAX_VALUE)
            .addGap(5)));
    // The device group sits 17 pixels below the top of the logo in a non-resizable parallel group,
    // so the header row stays as tall as the logo.
    gl_contentPane.setVerticalGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
        .addGroup(gl_contentPane.createSequentialGroup()
            .addGap(10)
            .addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING, false)
                .addComponent(lblLogo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(gl_contentPane.createSequentialGroup()
                    .addGap(17)
                    .addComponent(grpDevice, GroupLayout.PREFERRED_SIZE, 56, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED, 17, Short.MAX_VALUE)))
            .addGap(6)
            .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
            .addGap(5)));

    final GroupLayout gl_grpDevice = new GroupLayout(grpDevice);
    gl_grpDevice.setHorizontalGroup(gl_grpDevice.createParallelGroup(Alignment.LEADING)
        .addGroup(gl_grpDevice.createSequentialGroup()
            .addGap(15)
            .addComponent(textField, GroupLayout.DEFAULT_SIZE, 395, Short.MAX_VALUE)
            .addGap(15)));
    gl_grpDevice.setVerticalGroup(gl_grpDevice.createParallelGroup(Alignment.LEADING)
        .addGroup(gl_grpDevice.createSequentialGroup()
            .addGap(4)
            .addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
    grpDevice.setLayout(gl_grpDevice);
    contentPane.setLayout(gl_contentPane);

    // aBoard is the same object as the board field, so this shows the board whose worker was
    // paused above.
    textField.setText(aBoard.toString());

    // The 24h renderer runs first. The checker thread polls it and starts the 10s renderer only
    // after it is ready, so the two charts do not load at the same time.
    new Thread(history24hDataRenderer).start();
    new Thread(new History24hRendererFirstReadyChecker(this)).start();

    // The window becomes visible only after both threads have started. The threads already hold
    // this window before then, so they may act on it while it is still hidden.
    setVisible(true);
  }

	/**
	 * Create the frame.
	 */
	public ChartWindow(Board board) throws PatternSyntaxException {
		// Same setup as the parent-relative constructor, except that the window is given fixed
		// default bounds instead of being placed next to a parent frame.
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
				board.getWorker().resume();
			}
		});
		// The parameter shadows the field, so the field is assigned explicitly; later uses of
		// board in this constructor read the parameter, which is the same object.
		this.board = board;
		this.board.setHistoryActive(true);
		this.board.getWorker().pause();

		history24hDataRenderer = new HistoryRendererThread(Constants.ChartMode.H24, this);

		setTitle(BSFinder.resourceManager.getString("ChartWindow.this.title"));
		// Fixed default of 900 by 600 at (100, 100), with no parent offset and no screen-edge
		// clamping.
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

		chartPanel24h = new JPanel();
		tabbedPane.addTab(BSFinder.resourceManager.getString("24h.text"), null, chartPanel24h, null);
		chartPanel24h.setLayout(new BorderLayout(0, 0));
		chartPanel24h.add(lbl24h);

		lbl10s = new JLabel("");
		lbl10s.setHorizontalAlignment(SwingConstants.CENTER);
		lbl10s.setVerticalAlignment(SwingConstants.CENTER);
		lbl10s.setPreferredSize(new Dimension(100, 100));
		lbl10s.setFocusable(false);
		lbl10s.setFocusTraversalKeysEnabled(false);
		lbl10s.setIcon(new ImageIcon(ChartWindow.class.getResource("/images/ajax_loader.gif")));

		chartPanel10s = new JPanel();
		tabbedPane.addTab(BSFinder.resourceManager.getString("10s.text"), null, chartPanel10s, null);
		chartPanel10s.setLayout(new BorderLayout(0, 0));
		chartPanel10s.add(lbl10s);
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

		// Fills the device field from the parameter, the same board that was stored in the field
		// and paused above.
		textField.setText(board.toString());

		new Thread(history24hDataRenderer).start();
		new Thread(new History24hRendererFirstReadyChecker(this)).start();

		setVisible(true);
	}

  public Board getBoard()
  {
    return board;
  }

  /**
   * Returns null for false until the checker thread has stored the 10s renderer.
   */
  public HistoryRendererThread getDataRenderer(final boolean is24h)
  {
    if (is24h)
      return history24hDataRenderer;

    return history10sDataRenderer;
  }

  /**
   * The checker thread calls this from its own thread, not the event thread, to store the 10s
   * renderer once the 24h one is ready.
   */
  public void setDataRenderer(final boolean is24h, final HistoryRendererThread dataRenderer)
  {
    if (is24h)
      history24hDataRenderer = dataRenderer;
    else
      history10sDataRenderer = dataRenderer;
  }

  public JPanel getChartPanel(final boolean is24h)
  {
    if (is24h)
      return chartPanel24h;

    return chartPanel10s;
  }

  /**
   * Hides only the placeholder label; the panel and anything else added to it stay visible.
   */
  public void hideLabel(final boolean is24h)
  {
    if (is24h)
      lbl24h.setVisible(false);
    else
      lbl10s.setVisible(false);
  }

  /**
   * Clears any no-data text and restores the loader icon, so this can follow showNoData on the
   * same label.
   */
  public void showLoader(final boolean is24h)
  {
    if (is24h)
    {
      lbl24h.setText(null);
      lbl24h.setIcon(new ImageIcon(ChartWindow.class.getResource("/images/ajax_loader.gif")));
      lbl24h.setVisible(true);
    }
    else
    {
      lbl10s.setText(null);
      lbl10s.setIcon(new ImageIcon(ChartWindow.class.getResource("/images/ajax_loader.gif")));
      lbl10s.setVisible(true);
    }
  }

  /**
   * Replaces the loader icon with the localized no-data text; the icon is removed so that only the
   * text shows.
   */
  public void showNoData(final boolean is24h)
  {
    if (is24h)
    {
      lbl24h.setText(BSFinder.resourceManager.getString("no_data"));
      lbl24h.setIcon(null);
      lbl24h.setVisible(true);
    }
    else
    {
      lbl10s.setText(BSFinder.resourceManager.getString("no_data"));
      lbl10s.setIcon(null);
      lbl10s.setVisible(true);
    }
  }
}
