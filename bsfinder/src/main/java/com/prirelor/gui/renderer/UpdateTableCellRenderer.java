/*
 * Renders an update-progress cell from an Integer. The negative PROG_ constants show localized
 * wait, starting, cancel or error text, values below PROG_DONE show a progress bar, and PROG_DONE
 * or above shows the done text.
 */
package com.prirelor.gui.renderer;

import com.prirelor.gui.BSFinder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class UpdateTableCellRenderer extends DefaultTableCellRenderer
{

   private static final long serialVersionUID = 1L;

   public static final int PROG_WAIT = -1;

   public static final int PROG_STARTING = -2;

   public static final int PROG_CANCEL = -3;

   public static final int PROG_ERROR = -4;

   public static final int PROG_DONE = 100;

   /**
    * One bar serves every cell, since a renderer component is only painted and is reconfigured on
    * each call.
    */
   private final JProgressBar bar = new JProgressBar(0, 100);

   public UpdateTableCellRenderer()
   {
      super();
      setOpaque(true);
      bar.setBorder(BorderFactory.createMatteBorder(3, 1, 3, 1, Color.white));
   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
         int row, int column)
   {
      // The value must be a non-null Integer; anything else fails the cast or the unboxing below.
      Integer i = (Integer) value;
      String text = BSFinder.resourceManager.getString("bsFinder.UpdateTableCellRenderer.Done");

      // / Wait
      if (PROG_WAIT == i.intValue())
      {
         text = BSFinder.resourceManager.getString("bsFinder.UpdateTableCellRenderer.Wait");
      }
      // / Starting
      else if (PROG_STARTING == i.intValue())
      {
         text = BSFinder.resourceManager.getString("bsFinder.UpdateTableCellRenderer.Start");
      }
      // / Cancel
      else if (PROG_CANCEL == i.intValue())
      {
         text = BSFinder.resourceManager.getString("bsFinder.UpdateTableCellRenderer.Cancel");
      }
      // / Error
      else if (PROG_ERROR == i.intValue())
      {
         text = BSFinder.resourceManager.getString("bsFinder.UpdateTableCellRenderer.Error");
      }
      // / Progress
      else if (i.intValue() < PROG_DONE)
      {
         bar.setValue(i);
         return bar;
      }
      // / Done
      super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
      return this;
   }
}
