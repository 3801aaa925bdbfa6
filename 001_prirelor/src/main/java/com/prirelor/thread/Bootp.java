package com.prirelor.thread;

import com.prirelor.exception.WrongBinaryException;
import com.prirelor.gui.BSFinder;
import com.prirelor.gui.DownloadMultiple;
import com.prirelor.unit.Board;
import com.prirelor.workers.MBootServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.ListIterator;

public class Bootp implements Runnable {

	private MBootServer					mBootServer		= null;
	private byte[]						targetImage		= null;

	private List<Board>					boardList		= null;
	private DownloadMultiple			dlgDownload		= null;
	private boolean						bAbortBOOTP		= false;

	public Bootp(DownloadMultiple dialog, List<Board> listBoard, File file ) throws IOException {
		dialog.setProgrammingActive(true);
		dlgDownload = dialog;
		boardList = listBoard;

		BSFinder.log(2, "Load target file \"" + file.getName() + "\"; length = " + file.length() + " Bytes." );
		targetImage = new byte[(int)file.length()];
		int bytesRead = 0, totalBytesRead = 0;
		InputStream is = null;

		is = new BufferedInputStream(new FileInputStream(file));

        while ( totalBytesRead < targetImage.length ) {
            bytesRead = is.read( targetImage, totalBytesRead, targetImage.length - totalBytesRead );
            if ( bytesRead > 0 ) totalBytesRead = totalBytesRead + bytesRead;
        }
		is.close();
	}

	public void abortBootPUpdate() {
		bAbortBOOTP = true;
		if( mBootServer != null ) {
			mBootServer.abortBootPUpdate();
		}
	}

    public void run() {

    	BSFinder.log(1, "Bootp RUN");

    	try {
			mBootServer = new MBootServer();
		}
		catch (IOException e1) {
			BSFinder.log(2, "Could not create UDP channel for BOOTP/TFTP");
			return;
		}
		ListIterator<Board> itBoard = boardList.listIterator();
		int iRow = 0;
		Board board = null;
		while( !bAbortBOOTP && itBoard.hasNext() ) {
			board = itBoard.next();
			try {
				mBootServer.startDownload( dlgDownload, iRow, targetImage, board );
			}
			catch (Exception e) {
				if( e instanceof WrongBinaryException ) {
					BSFinder.log(2, "Binary file not compatible with hardware" );
					dlgDownload.setMessage("MBootServer.message.wrongImage");
				}
				else if( e instanceof IOException ) {
					BSFinder.log(2, "BOOTP abort" );
					dlgDownload.setMessage("MBootServer.message.socketErr");
				}
				dlgDownload.setProgress( iRow, -4 );
			}
			dlgDownload.setState( "" );
			dlgDownload.setProgrammingActive(false);
			iRow++;
		}
		mBootServer.closeChannels();
		BSFinder.log(1, "Bootp: EXIT");
    }

}
