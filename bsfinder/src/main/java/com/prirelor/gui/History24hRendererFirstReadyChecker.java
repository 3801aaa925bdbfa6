/*
 * Polls the window's 24h renderer every five seconds. Once it is ready, the 10s renderer is
 * created, stored in the window and started; if the 24h renderer is stopped first, polling ends
 * and no 10s renderer is made.
 */
package com.prirelor.gui;

import com.prirelor.thread.HistoryRendererThread;
import com.prirelor.utils.Constants;

class History24hRendererFirstReadyChecker implements Runnable
{
  private ChartWindow window;

  public History24hRendererFirstReadyChecker(final ChartWindow aWindow)
  {
    window = aWindow;
  }

  public void run()
  {
    while(true)
    {
      if (window.getDataRenderer(true).isReady())
      {
        final HistoryRendererThread h10sr = new HistoryRendererThread(Constants.ChartMode.S10, window);
        window.setDataRenderer(false, h10sr);
        new Thread(h10sr).start();
        break;
      }
      try
      {
        Thread.sleep(5000);
      }
      catch(final InterruptedException e)
      {
        e.printStackTrace();
      }

      // Checked after the sleep, so a stopped renderer ends the loop within about five seconds.
      if (window.getDataRenderer(true).isStopped())
        break;
    }
  }
}
