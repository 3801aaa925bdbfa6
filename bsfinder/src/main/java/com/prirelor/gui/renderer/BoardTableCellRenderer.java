/*
 * Paints cells of the board table. Text of inactive boards is grayed. The IP column becomes a
 * label that marks manually entered boards with italics and an icon. The MAC column carries an
 * HTML tooltip listing features, board type, hardware version, gateway, netmask and HTTP port.
 * Each cell's board comes from the FinderThread singleton via BSFinder's row mapping, and private
 * helpers build the tooltip's table rows, check or cross marks, and type and version strings.
 */
package com.prirelor.gui.renderer;

import com.prirelor.gui.BSFinder;
import com.prirelor.thread.FinderThread;
import com.prirelor.unit.Board;
import com.prirelor.utils.Constants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class BoardTableCellRenderer extends DefaultTableCellRenderer
{
   private static final long serialVersionUID = 1L;

	private List<Boolean> active = new ArrayList<>();

   public BoardTableCellRenderer()
   {
      super();
      setOpaque(true);
   }

	/**
	 * @param isActive
	 * @param row
	 */
	public void setLineActive(boolean isActive, int row) {
		// Pads with false entries up to the row first, so setting row 3 on an empty list adds four
		// entries and then sets index 3.
		while (row >= active.size()) {
			active.add(false);
		}
		active.set(row, isActive);
	}

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
         int row, int column)
   {
      Color fgColor = Color.black;
      FinderThread objFinder = FinderThread.getInstance();
      // The board is looked up by the row that BSFinder.getModelRow returns, not by the view row
      // passed in.
      Board board = objFinder.getBoard(BSFinder.getInstance().getModelRow(row));
      int modelColumn = table.convertColumnIndexToModel(column);

      Component cellComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // Inactive boards use a darker gray when selected so they stay readable against the
      // selection background; active boards keep black.
      if (!board.isActive())
      {
         fgColor = isSelected ? Color.gray : Color.lightGray;
      }
      Font defFont = cellComponent.getFont();
      Color colorBg;
      if (isSelected)
         colorBg = table.getSelectionBackground();
      else
         colorBg = table.getBackground();

      if (modelColumn == Constants.COL_IP)
      {
         // A fresh JLabel replaces the default component for this column only, so the icon and
         // italic font set here never carry over to other cells painted by the shared renderer; in
         // exchange it must copy font, opacity and background itself.
         cellComponent = new JLabel();
         if (value instanceof String)
         {
            ((JLabel) cellComponent).setText((String) value);
         }
         ((JLabel) cellComponent).setFont(defFont);
         ((JLabel) cellComponent).setOpaque(true);
         ((JLabel) cellComponent).setHorizontalTextPosition(SwingConstants.LEFT);
         ((JLabel) cellComponent).setIconTextGap(10);
         cellComponent.setBackground(colorBg);
         URL image = null;

         if (board.isManualEntry())
         {
            cellComponent.setFont(cellComponent.getFont().deriveFont(Font.ITALIC));
            image = BSFinder.class.getResource("/images/manual.png");
            if (image != null)
            {
               // If the image cannot be read, the label is shown without an icon.
               try
               {
                  BufferedImage img = ImageIO.read(image);
                  ImageIcon imgIcon = new ImageIcon(img);
                  ((JLabel) cellComponent).setIcon(imgIcon);
               }
               catch (Exception e)
               {
               }
            }
         }
      }
      // Applied after the column branch so the new IP label also gets the grayed colour.
      cellComponent.setForeground(fgColor);

      if (modelColumn == Constants.COL_MAC)
      {
         Font font = new Font("monospaced", Font.BOLD, 12);
         cellComponent.setFont(font);
         // Feature bits: 1 = temperature, 2 = external flash, 8 = latch
         String featureT = createFeatureString(board.getBoardFeatures() & 1);
         String featureE = createFeatureString(board.getBoardFeatures() & 2);
         String featureL = createFeatureString(board.getBoardFeatures() & 8);
         InetAddress ipGateway = board.getIpGateway();
         InetAddress ipNetmask = board.getIpNetmask();
         String addrGateway = ipGateway == null ? "-" : ipGateway.getHostAddress();
         String addrNetmask = ipNetmask == null ? "-" : ipNetmask.getHostAddress();
         int iPortHttp = board.getHttpPort();
         String portHttp = "-";
         if (iPortHttp != 0)
         {
            // The mask turns a negative value into its unsigned 16-bit port, e.g. -1 becomes
            // 65535; a port of 0 is shown as '-'.
            portHttp = Integer.toString(board.getHttpPort() & 0xffff);
         }
         String pathValue = "<html><table>" + "<th>"
               + BSFinder.resourceManager.getString("bsFinder.InfoCellRenderer.hover.Description") + "</th>" + "<tr>"
               + "<td colspan=\"3\">" + "<hr>" + "</td></tr>" + createTableRow("Features:",
               BSFinder.resourceManager.getString("bsFinder.InfoCellRenderer.hover.Temperature"), featureT)
               + createTableRow("", "ext. Flash", featureE) + createTableRow("", "Latch", featureL)
               + createTableRow("Type:", createTypeString(board.getBoardType()))
               + createTableRow("HW Version:", createVersionString(board.getBoardId(), board.getBoardType()))
               + createTableRow("IP-Gateway:", addrGateway) + createTableRow("IP-Netmask:", addrNetmask)
               + createTableRow("HTTP Port:", portHttp) + "</table></html>";

         // The tooltip goes on the renderer itself, which is the component
         // DefaultTableCellRenderer returns here; it is cleared for every other column because the
         // same renderer paints all cells.
         setToolTipText(pathValue);
      }
      else
      {
         setToolTipText(null);
      }
      return cellComponent;
   }

   private String createTableRow(String description, String data, String state)
   {
      String result = "<tr>" + "<td>" + description + "</td>" + "<td>" + data + "</td>" + "<td>" + state + "</td></tr>";
      return result;
   }

   private String createTableRow(String description, String data)
   {
      String result = "<tr>" + "<td>" + description + "</td>" + "<td colspan=\"2\">" + data + "</td></tr>";
      return result;
   }

   private String createFeatureString(int feature)
   {
      String result = "";
      // Callers pass an already masked bit, so any nonzero value such as 8 yields a check mark and
      // 0 a cross.
      if (feature > 0)
      {
         result = "\u2713";
      }
      else
      {
         result = "\u2717";
      }
      return result;
   }

   private String createTypeString(int type)
   {
      String result;
      BSFinder.resourceManager.getString("DownloadMultiple.this.title");
      // Type 0 gets the Eval text; every other value gets the Series text.
      switch (type)
      {
         case 0:
            result = BSFinder.resourceManager.getString("bsFinder.InfoCellRenderer.hover.Eval");
            break;
         default:
            result = BSFinder.resourceManager.getString("bsFinder.InfoCellRenderer.hover.Series");
            break;
      }
      return result;
   }

   /**
    * Reads the id as high byte major and low byte minor, e.g. 0x203 gives 2.3; id 0 is shown as
    * 1.0, and id 110 as 0.20 for type 0 and 1.0 otherwise.
    */
   private String createVersionString(int version, int type)
   {
      String result;
      switch (version)
      {
         case 0:
            version = 0x100;
            break;
         case 110:
            if (type == 0)
               version = 0x14;
            else
               version = 0x100;
            break;
      }
      result = new StringBuilder().append(String.valueOf((version & 0xff00) >> 8)).append(".")
            .append(String.valueOf(version & 0xff)).toString();
      return result;
   }
}
