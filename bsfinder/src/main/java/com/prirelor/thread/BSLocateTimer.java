/*
 * Timer task that blinks one table row's state LED in column 0, switching it between on and off on
 * each run.
 */
package com.prirelor.thread;

import com.prirelor.gui.BSFinder;
import com.prirelor.utils.Constants;

import java.util.TimerTask;

public class BSLocateTimer extends TimerTask implements Runnable
	{
		// #######################################################################
		// PRIVATE data

		private boolean bStateIcon	= false;
		/**
		 * Stays -1, so run does nothing, until setInfo gives a row.
		 */
		private int row						= -1;

		// #######################################################################
		// implementation

		public void setInfo(int row)
			{
				this.row = row;
			}

		// #######################################################################
		// PUBLIC methods

		public void run()
			{
				if (row >= 0)
					{
						BSFinder.getInstance()
						.setStateLED(row, 0, bStateIcon ? Constants.StateLED.on : Constants.StateLED.off);
						// The first run shows off, the next on, and so on.
						bStateIcon = !bStateIcon;
					}
			}
	}
