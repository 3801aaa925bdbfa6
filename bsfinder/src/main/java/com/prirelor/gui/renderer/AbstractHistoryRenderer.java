/*
 * Builds and refreshes a JFreeChart time-series view of power measurements, and saves or reloads
 * that chart's look through java.util.prefs. A subclass creates the chart with createChart and
 * installs it in a BSChartPanel. After setChartPanel and setHistoryHandler, it calls updateChart,
 * which pulls the handler's measurements and chart mode and appends them to the chart's single
 * series. persistChart and restoreChart share one node layout under
 * /bs_finder/window/history/Chart/24h or /10s, with nested nodes Plot, OutlineStroke and dash, so
 * every key written by one must be read under the same name by the other.
 */
package com.prirelor.gui.renderer;

import com.prirelor.gui.BSChartPanel;
import com.prirelor.gui.BSFinder;
import com.prirelor.gui.ChartWindow;
import com.prirelor.unit.PowerMeasure;
import com.prirelor.utils.BSLogFormatter;
import com.prirelor.utils.Constants;
import com.prirelor.utils.PrefObj;
import com.prirelor.workers.HistoryHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.ui.RectangleInsets;

public abstract class AbstractHistoryRenderer
{
   private ChartWindow historyWindow;

   private BSChartPanel chartPanel;

   /**
    * Source of the measurement set and chart mode read by updateChart; it stays null until
    * setHistoryHandler is called.
    */
   private HistoryHandler historyHandler;

   protected AbstractHistoryRenderer(ChartWindow historyWindow)
   {
      this.historyWindow = historyWindow;
   }

   public ChartWindow getHistoryWindow()
   {
      return historyWindow;
   }

   public void setHistoryWindow(ChartWindow historyWindow)
   {
      this.historyWindow = historyWindow;
   }

   public HistoryHandler getHistoryHandler()
   {
      return historyHandler;
   }

   public void setHistoryHandler(HistoryHandler historyHandler)
   {
      this.historyHandler = historyHandler;
   }

   public BSChartPanel getChartPanel()
   {
      return chartPanel;
   }

   public void setChartPanel(BSChartPanel chartPanel)
   {
      this.chartPanel = chartPanel;
   }

   /**
    * Builds one empty series, keyed by the mode's value, inside a collection placed on a date
    * domain axis and a logarithmic range axis; updateChart relies on this layout when it casts
    * dataset 0 to TimeSeriesCollection and takes its first series.
    */
   protected JFreeChart createChart(Constants.ChartMode chartMode)
   {
      TimeSeries s = new TimeSeries(chartMode.value());
      TimeSeriesCollection dataset = new TimeSeriesCollection();
      dataset.addSeries(s);

      final LogAxis yAxis = new LogAxis(BSFinder.resourceManager.getString("ChartWindow.this.chart.y"));
      // Decade steps from 0.1 to 10000 let the log axis place ticks only at powers of ten across
      // the fixed range set below.
      TickUnits units = new TickUnits();
      units.add(new NumberTickUnit(0.1));
      units.add(new NumberTickUnit(1.0));
      units.add(new NumberTickUnit(10.0));
      units.add(new NumberTickUnit(100.0));
      units.add(new NumberTickUnit(1000.0));
      units.add(new NumberTickUnit(10000.0));
      yAxis.setStandardTickUnits(units);
      yAxis.setRange(0.07, 15000.0);
      // Making the initial range the default auto range means a zoom reset returns to 0.07..15000
      // instead of fitting the data.
      yAxis.setDefaultAutoRange(yAxis.getRange());
      yAxis.setNumberFormatOverride(new BSLogFormatter());

      final DateAxis timeAxis = new DateAxis(BSFinder.resourceManager.getString("ChartWindow.this.chart.x"));
      timeAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", BSFinder.resourceManager.getLocale()));

      XYPlot plot = new XYPlot(dataset, timeAxis, yAxis, null);
      plot.setBackgroundPaint(Color.white);
      plot.setDomainGridlinePaint(Color.lightGray);
      plot.setRangeGridlinePaint(Color.lightGray);
      plot.setDomainPannable(true);

      XYLineAndShapeRenderer r = new XYLineAndShapeRenderer(true, true);
      // Draws each point as a circle of diameter 2 centred on the value.
      r.setSeriesShape(0, new Ellipse2D.Float(-1, -1, 2, 2));
      SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", BSFinder.resourceManager.getLocale());
      DecimalFormat nf = new DecimalFormat("#,##0.0");
      // Forces '.' as the decimal separator and a space as the grouping separator whatever the
      // locale, so a value of 12345.67 reads as 12 345.7 in the tooltip.
      DecimalFormatSymbols dfs = nf.getDecimalFormatSymbols();
      dfs.setDecimalSeparator('.');
      dfs.setGroupingSeparator(' ');
      nf.setDecimalFormatSymbols(dfs);
      // {1} is the time formatted by df and {2} the value formatted by nf, so a tooltip shows the
      // x label, a timestamp, the y label, the value and W.
      String pattern = BSFinder.resourceManager.getString("ChartWindow.this.chart.x") + ": {1} "
            + BSFinder.resourceManager.getString("ChartWindow.this.chart.y") + ": {2} W";
      StandardXYToolTipGenerator tg = new StandardXYToolTipGenerator(pattern, df, nf);
      r.setBaseToolTipGenerator(tg);

      plot.setRenderer(r);
      // The title resource key embeds the mode value, so each mode needs its own ...title entry;
      // the final false suppresses the legend.
      JFreeChart chart = new JFreeChart(BSFinder.resourceManager.getString("ChartWindow.this.chart" + chartMode.value()
            + ".title"), JFreeChart.DEFAULT_TITLE_FONT, plot, false);
      chart.setBackgroundPaint(Color.white);
      return chart;
   }

   /**
    * Needs setChartPanel, with a chart built by createChart, and setHistoryHandler to have been
    * called first; it merges the handler's current data into the existing series rather than
    * replacing it.
    */
   @SuppressWarnings("unchecked")
   protected void updateChart() throws Exception
   {
      TimeSeriesCollection dataSet = (TimeSeriesCollection) this.chartPanel.getChart().getXYPlot().getDataset(0);
      TimeSeries set = (TimeSeries) dataSet.getSeries().get(0);
      setData(set, this.historyHandler.getData(), this.historyHandler.getChartMode());
   }

   /**
    * Appends measurements after the series' last point, keeping only those at least maxDelta
    * seconds after the previously kept one and inserting a null item wherever the gap is longer,
    * which JFreeChart draws as a break in the line. Null or empty data leaves the series
    * unchanged.
    */
   @SuppressWarnings("unchecked")
   private void setData(TimeSeries set, Set<PowerMeasure> data, Constants.ChartMode chartMode)
   {
      if (data == null || data.size() <= 0)
         return;
      // Required spacing in seconds: one day in H24 mode, ten seconds in any other mode.
      long maxDelta = chartMode == Constants.ChartMode.H24 ? 86400 : 10;

      Date lastDate = null;

      // Resumes from the newest item already plotted, so repeated updates with overlapping data do
      // not re-add older points.
      if (!set.isEmpty())
      {
         TimeSeriesDataItem item = ((TimeSeriesDataItem) set.getItems().get(set.getItemCount() - 1));
         long tmp = item.getPeriod().getFirstMillisecond();
         lastDate = new Date(tmp);
      }
      for (PowerMeasure item : data)
      {
         long delta = 0;
         if (lastDate != null)
         {
            // Integer division truncates to whole seconds: in 10 s mode, a point 9.9 s after the
            // last gives 9 and is skipped.
            delta = (item.getTime() - lastDate.getTime()) / 1000;
            if (delta < maxDelta)
               continue;

            // Create a (blind) entry at the end time of the prev
            // entry, so that the diagram does not 'connect' both
            // parts.
            if (delta > maxDelta)
            {
               // Example in 10 s mode: last point 12:00:00 and next 12:00:35 give delta 35 > 10,
               // so a null lands at 12:00:10 before the value at 12:00:35; a delta of exactly 10
               // adds only the value.
               Calendar c = Calendar.getInstance();
               c.setTimeInMillis(lastDate.getTime());
               c.add(Calendar.SECOND, (int) maxDelta);
               set.addOrUpdate(RegularTimePeriod.createInstance(org.jfree.data.time.Millisecond.class, c.getTime(),
                     TimeZone.getDefault()), null);
            }
         }
         // addOrUpdate replaces any value already at the same millisecond instead of adding a
         // second item for that period.
         set.addOrUpdate(RegularTimePeriod.createInstance(org.jfree.data.time.Millisecond.class, item.getDate(),
               TimeZone.getDefault()), item.getValue());
         // Only kept points advance lastDate, so skipped ones do not shift the spacing test.
         lastDate = item.getDate();
      }
   }

   /**
    * Reapplies settings stored by persistChart to the panel's chart in three steps: first
    * anti-aliasing and title, then plot paints, insets, orientation and both axes, then the plot
    * outline stroke. Because it is synchronized on the class, it never runs at the same time as
    * persistChart.
    */
   public static synchronized void restoreChart(BSChartPanel chartPanel) throws ClassNotFoundException, IOException,
         BackingStoreException
   {
      Preferences prefs = Preferences.userRoot();
      StringBuilder node = new StringBuilder();
      node.append("window");// / History/Chart
      node.append("/");
      node.append("history");
      node.append("/");
      node.append("Chart");
      node.append("/");
      node.append((chartPanel.is24h() ? "24h" : "10s"));
      // The path is absolute, so userRoot is only the starting point; the builder keeps growing to
      // address each deeper node.
      prefs = prefs.node("/bs_finder/" + node.toString());

      if (prefs.keys().length == 0)
      {
         // Nothing stored, keep the current settings
         return;
      }

      chartPanel.getChart().setAntiAlias(prefs.getBoolean("AntiAlias", true));
      TextTitle title = (TextTitle) PrefObj.getObject(prefs, "Title");
      chartPanel.getChart().setTitle(title);

      // / History/Chart/Plot
      node.append("/");
      node.append("Plot");
      // Stored objects are cast straight to the plot's types, so an entry of another type under
      // Plot raises ClassCastException.
      prefs = prefs.node("/bs_finder/" + node.toString());

      XYPlot p = chartPanel.getChart().getXYPlot();
      Object tmp = PrefObj.getObject(prefs, "OutlinePaint");
      p.setOutlinePaint((Paint) tmp);
      tmp = PrefObj.getObject(prefs, "Background");
      p.setBackgroundPaint((Paint) tmp);
      tmp = PrefObj.getObject(prefs, "Insets");
      p.setInsets((RectangleInsets) tmp);
      tmp = PrefObj.getObject(prefs, "Orientation");
      p.setOrientation((PlotOrientation) tmp);
      tmp = PrefObj.getObject(prefs, "XAxis");
      p.setDomainAxis((ValueAxis) tmp);
      tmp = PrefObj.getObject(prefs, "YAxis");
      p.setRangeAxis((ValueAxis) tmp);

      // Reset cached chart (after changing axes)
      chartPanel.resetChart();

      // / History/Chart/Plot/OutlineStroke
      node.append("/");
      node.append("OutlineStroke");
      prefs = prefs.node("/bs_finder/" + node.toString());

      // The defaults equal those of the no-argument BasicStroke and apply to any key absent from
      // the node.
      float width = prefs.getFloat("width", 1.0f);
      int cap = prefs.getInt("cap", BasicStroke.CAP_SQUARE);
      int join = prefs.getInt("join", BasicStroke.JOIN_MITER);
      float miterlimit = prefs.getFloat("miterlimit", 10.0f);
      float dash_phase = prefs.getFloat("dash_phase", 0.0f);

      // /History/Chart/Plot/OutlineStroke/dash
      float[] dash = null;

      node.append("/");
      node.append("dash");
      prefs = prefs.node("/bs_finder/" + node.toString());

      // persistChart writes one key per dash element, named 0, 1, 2 and so on, so the key count
      // gives the array length; with no keys, dash stays null and the outline is solid.
      int size = prefs.keys().length;
      if (size != 0)
      {
         dash = new float[size];
         for (int i = 0; i < dash.length; i++)
         {
            dash[i] = prefs.getFloat(String.valueOf(i), 1.0f);
         }
      }
      p.setOutlineStroke(new BasicStroke(width, cap, join, miterlimit, dash, dash_phase));
   }

   /**
    * Writes the chart's settings to the same node layout that restoreChart reads.
    */
   public static synchronized void persistChart(BSChartPanel chartPanel) throws ClassNotFoundException, IOException,
         BackingStoreException
   {
      Preferences prefs = Preferences.userRoot();
      StringBuilder node = new StringBuilder();
      node.append("window");// / History/Chart
      node.append("/");
      node.append("history");
      node.append("/");
      node.append("Chart");
      node.append("/");
      node.append((chartPanel.is24h() ? "24h" : "10s"));
      prefs = prefs.node("/bs_finder/" + node.toString());

      prefs.putBoolean("AntiAlias", chartPanel.getChart().getAntiAlias());
      PrefObj.putObject(prefs, "Title", chartPanel.getChart().getTitle());

      // / History/Chart/Plot
      node.append("/");
      node.append("Plot");
      prefs = prefs.node("/bs_finder/" + node.toString());

      XYPlot p = chartPanel.getChart().getXYPlot();
      PrefObj.putObject(prefs, "OutlinePaint", p.getOutlinePaint());
      PrefObj.putObject(prefs, "Background", p.getBackgroundPaint());
      PrefObj.putObject(prefs, "Insets", p.getInsets());
      PrefObj.putObject(prefs, "Orientation", p.getOrientation());
      PrefObj.putObject(prefs, "XAxis", p.getDomainAxis());
      PrefObj.putObject(prefs, "YAxis", p.getRangeAxis());

      // / History/Chart/Plot/OutlineStroke
      node.append("/");
      node.append("OutlineStroke");
      prefs = prefs.node("/bs_finder/" + node.toString());

      // The outline stroke must be a BasicStroke; any other Stroke type makes this cast throw.
      BasicStroke s = (BasicStroke) p.getOutlineStroke();
      prefs.putFloat("width", s.getLineWidth());
      prefs.putInt("cap", s.getEndCap());
      prefs.putInt("join", s.getLineJoin());
      prefs.putFloat("miterlimit", s.getMiterLimit());
      prefs.putFloat("dash_phase", s.getDashPhase());

      // /History/Chart/Plot/OutlineStroke/dash
      node.append("/");
      node.append("dash");
      prefs = prefs.node("/bs_finder/" + node.toString());
      // a shorter or no dash array leaves no keys of the last one behind
      prefs.clear();

      float[] d = s.getDashArray();
      if (d != null)
      {
         for (int i = 0; i < d.length; i++)
         {
            prefs.putFloat(String.valueOf(i), d[i]);
         }
      }
      // Preferences.flush covers this dash node and its descendants, not the Chart, Plot and
      // OutlineStroke nodes written above.
      prefs.flush();
   }
}
