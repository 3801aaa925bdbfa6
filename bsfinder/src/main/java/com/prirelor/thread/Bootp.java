package com.prirelor.thread;

import com.prirelor.gui.BSFinder;
import com.prirelor.gui.DownloadMultiple;
import com.prirelor.gui.renderer.UpdateTableCellRenderer;
import com.prirelor.unit.Board;
import com.prirelor.workers.MBootServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.ListIterator;

/**
 * Downloads one target image to each board of the list in turn through an MBootServer, reporting
 * per-board errors to the dialog.
 */
public class Bootp implements Runnable
	{
		// #######################################################################
		// TYPES

		/**
		 * This is the return value of the method startDownload
		 */
		public enum retValDownload
			{
				ok, wrongBinary, noTftpRrq, socketErr
			};

		// #######################################################################
		// PRIVATE data

		private MBootServer mBootServer		= null;
		private byte[] targetImage				= null;
		private List<Board> boardList			= null;
		private DownloadMultiple dlgDownload	= null;
		/**
		 * Set from another thread by abortBootPUpdate and read by the run loop.
		 */
		private volatile boolean bAbortBOOTP	= false;

		// #######################################################################
		// CONSTRUCTOR

		/**
		 * Constructor of class Bootp
		 * <p>
		 * The constructor loads the target file into an array
		 * </p>
		 * 
		 * @param - dialog - parent
		 * @param - boardList - array with target boards
		 * @param - targetFile - file with target image
		 * @throws IOException
		 */
		public Bootp(DownloadMultiple dialog, List<Board> boardList, File targetFile) throws IOException
			{
				InputStream in = null; // the opened stream
				int bytesRead = 0; // bytes read with read
				int length = 0;

				// disable buttons and programming in config panel...
				dialog.setProgrammingActive(true);
				dlgDownload = dialog;
				this.boardList = boardList;

				// load target file into an array
				BSFinder.log(2, "Load target file \"" + targetFile.getName() + "\"; length = " + targetFile.length() + " Bytes.");
				targetImage = new byte[(int) targetFile.length()];
				in = new BufferedInputStream(new FileInputStream(targetFile));
				try
					{
						// read may return fewer bytes than asked, so it is repeated until the
						// whole file is in the array.
						while (bytesRead < targetImage.length)
							{
								length = targetImage.length - bytesRead;
								int cnt = in.read(targetImage, bytesRead, length);
								if (cnt > 0)
									bytesRead += cnt;
							}
					}
				finally
					{
						in.close();
					}
			}

		// #######################################################################
		// PUBLIC methods

		public void abortBootPUpdate()
			{
				// The flag stops the loop before the next board, and the server call aborts the
				// board in progress. mBootServer stays null until run has created it.
				bAbortBOOTP = true;
				if (mBootServer != null)
					mBootServer.abortBootPUpdate();
			}

		public void run()
			{
				int occurance = 0;
				BSFinder.log(1, "Bootp RUN");

				try
					{
						// If the UDP channel cannot be created, the dialog is re-enabled and no
						// board is touched.
						mBootServer = new MBootServer();
					}
				catch (IOException e)
					{
						BSFinder.log(2, "Could not create UDP channel for BOOTP/TFTP");
						dlgDownload.setProgrammingActive(false);
						return;
					}
				ListIterator<Board> itBoard = boardList.listIterator();
				while ((bAbortBOOTP == false) && itBoard.hasNext()) // repeat for ALL boards found
					{
						// occurance is the board's row in the dialog progress. It is raised for
						// every board, whatever the result, so it stays aligned with boardList.
						Board board = itBoard.next();
						// update icon
						BSFinder.getFinder().setUpdateBoard(board.getIpAddr());

						// do the BootP and tftp thing now...
						switch (mBootServer.startDownload(dlgDownload, occurance, targetImage, board))
							{
								case ok:
									break;
								case noTftpRrq:
									BSFinder.log(2, "No TFTP RRQ received");
									dlgDownload.setMessage("MBootServer.message.noRRQ", board);
									dlgDownload.setProgress(occurance, UpdateTableCellRenderer.PROG_ERROR);
									break;
								case wrongBinary:
									BSFinder.log(2, "Binary file not compatible with hardware");
									dlgDownload.setMessage("MBootServer.message.wrongImage", board);
									dlgDownload.setProgress(occurance, UpdateTableCellRenderer.PROG_ERROR);
									break;
								case socketErr:
									BSFinder.log(2, "BOOTP abort");
									dlgDownload.setMessage("MBootServer.message.socketErr", board);
									dlgDownload.setProgress(occurance, UpdateTableCellRenderer.PROG_ERROR);
									break;
							}
						// update icon
						BSFinder.getFinder().setUpdateBoard(null);
						dlgDownload.setState("");
						// and next board...
						occurance++;
					}
				// Reached after the last board or an abort, so programming is re-enabled and the
				// channels freed in both cases.
				dlgDownload.setProgrammingActive(false);
				mBootServer.closeChannels();
				BSFinder.log(1, "Bootp: EXIT");
			}
	}
