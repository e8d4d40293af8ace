/*
 * Draws the pages of a WaitScreen from compact drawing-command strings and runs a background
 * ticker for the auto-refresh marker. The constructor takes the screen's items and count, marks
 * every page as drawable and rebinds the shared status painter and header layout to this canvas.
 * run ticks every 200 ms until stopped is set; when the auto-refresh setting is "2" it counts
 * down, raises refreshDue and toggles blinkOn, which paint reads. paint clears to white, replays
 * the command string of each page whose state is 0, draws a green dot when blinkOn is set, then
 * the status bar and, when clearPending is set, the header layout.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RenderCanvas extends Canvas implements java.lang.Runnable {
   public WaitScreen source; // 包含的等待屏对象
   public DataItem[] pages; // 页面对象
   public int pageCount; // 页面数目
   /**
    * State 0 means paint draws the page; any other value skips it.
    */
   public int[] pageState; // 页面状态
   public boolean stopped = true; // false = 线程运行中, true = 退出.
   private long countdown; 
   // 自动刷新
   public boolean ready;      // 是否可以进行自动刷新
   /**
    * Set by run when the countdown reaches exactly zero; nothing in this class clears it.
    */
   public boolean refreshDue;
   public boolean blinkOn;    // 画自动刷新标志的闪烁的标志

   /**
    * 构造方法,程序初始化,引用WaitScreen对象的绘图数据,同时设置好每页的状态. 
    */
   public RenderCanvas(WaitScreen source) {
      // The same choice is repeated in paint, so a changed setting takes effect on the next
      // repaint.
      if (AppConfig.useFullScreen) {
         setFullScreenMode(true);
      } else {
         setFullScreenMode(false);
      }
      // 赋值来源
      this.source = source;
      // 把绘图数据对象指向WaitScreen对象的MenuItem2对象数组
      pages = source.items;
      // 复制页数
      pageCount = source.itemCount;
      // 初始化各页状态
      pageState = new int[pageCount];
      for (int i = 0; i < pageCount; i++)
         pageState[i] = 0;
      // The thread ticks every 200 ms, so five ticks per unit of refresh; an interval of 3
      // gives a countdown of 15 ticks.
      countdown = source.refresh * 5; // 以200毫秒为单位的倒计时
      // Shared static painters are pointed at this screen; the header layout is reset to quote
      // type 0 with an empty stock code.
      MainMenuCanvas.statusPainter.page = source;
      MainMenuCanvas.statusPainter.deleteMode = false;
      ScreenController.getMidlet().controller.mainCanvas.headerLayout.canvas = this;
      ScreenController.getMidlet().controller.mainCanvas.headerLayout.quoteType = 0;
      ScreenController.getMidlet().controller.mainCanvas.headerLayout.stockCode = "";
   }

   /**
    * As the other canvases: the code box takes every key while it is open; otherwise the keys go
    * to the bottom-bar menu (soft keys open it and the tabs, arrows move, fire runs).
    */
   public final void keyReleased(int keyCode) {
      if (ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending) {
         ScreenController.getMidlet().controller.mainCanvas.headerLayout.keyPressed(keyCode);
         return;
      }
      MainMenuCanvas.statusPainter.handleKey(keyCode);
   }

   /**
    * 使CANVAS重绘,此方法为线程主体方法(Runnable接口的实现). 此线程处理自动刷新功能..
    */
   public final void run() {
      stopped = false; // 线程开始运行
      ready = false;
      refreshDue = false;
      blinkOn = true;
      try {
         while (!stopped) // 线程运行中
         {
            // Only the value "2" drives the countdown, while paint shows the marker for any value
            // above 0.
            if (Settings.getSetting("_AUTOREFRESH").equals("2")) {
               if (source.refresh > 0) {
                  countdown--;
                  // At exactly zero the marker is forced on and one repaint is requested.
                  if (countdown == 0) {
                     refreshDue = true;
                     blinkOn = true;
                     repaint();
                  }
                  // The countdown is never reset, so it keeps going negative and every later tick
                  // repaints and flips blinkOn, giving an on-off cycle of 400 ms.
                  if (countdown < 0) {
                     repaint();
                     // 切换自动刷新标志的闪烁状态
                     blinkOn = !blinkOn;
                  }
               }
            }
            Thread.sleep(200);
         }
      } catch (Exception e) {
         // Any exception, including an interrupted sleep, ends the thread; stopped stays false
         // afterwards.
         System.out.println("CANVAS线程出现异常");
      }
   }

   /**
    * 画图,只绘制需要绘制的页(状态为绘制状态),而跳过其它状态的页
    */
   public final void paint(Graphics g) {
      if (AppConfig.useFullScreen) {
         setFullScreenMode(true);
      } else {
         setFullScreenMode(false);
      }
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      // Pages are replayed in index order, so a later page paints over an earlier one.
      for (int i = 0; i < pageCount; i++) {
         if (pageState[i] == 0)
            drawCommands(g, pages[i].extra);
      }
      if (Integer.parseInt(Settings.getSetting("_AUTOREFRESH")) > 0)
      {
         if (blinkOn) // 此处是在除线程外唯一绘制自动刷新标志的地方,所以blinkOn的设置在线程中,
            // 但效果只在此处起作用!!!
            if (source.refresh > 0) {
               g.setColor(0x00FF00);
               // A 10-pixel disc placed 12 pixels in from the right edge and 2 from the top.
               g.fillArc(this.getWidth() - 12, 2, 10, 10, 0, 360);
            }
      }
      // The status bar is drawn after the pages so it sits on top of them.
      MainMenuCanvas.statusPainter.graphics = g;
      MainMenuCanvas.statusPainter.height = this.getHeight();
      MainMenuCanvas.statusPainter.paint();
      if (ScreenController.getMidlet().controller.mainCanvas.headerLayout.clearPending)
         ScreenController.getMidlet().controller.mainCanvas.headerLayout.paint(g);
   } // paint 结束

   /**
    * 调用的GUI绘图方法(静态),此为系统的绘图核心方法,支持广泛的绘图模式,一般调用此方法进行绘图.
    * 
    * @param g 绘图环境
    * @param s 绘图码
    */
   private static void drawCommands(Graphics g, String s) {
      // Scratch for up to four numbers parsed from the current command.
      int[] i = { 0, 0, 0, 0 };
      int k = 0;
      int l = 0;
      int value = 0;
      // -1 matches no table index, so the first coloured command always sets the colour; later
      // ones skip setColor when the index repeats.
      int currentColor = -1; // 颜色选择
      final int[] availableColors = { 0, 0xFF0000, 0x804000, 0x00FFFF, 0xFFFF00, 0x00FF00,
            0x880000 }; // 颜色表
      final int length = s.length();
      // The font is reset per string because a font set by an earlier page's A command would
      // otherwise carry over.
      g.setFont(AppConfig.defaultFont);
      // The string must end right after a command's final ';'; any other trailing text makes a
      // parse throw.
      while (k != length) {
         String s1 = s.substring(k, k + 1);
         k++;
         // Every command except A starts with a colour index into the table (0 to 6) and a comma,
         // e.g. "B1,0,0,10,5;" fills a 10 by 5 rectangle at the origin in colour 0xFF0000.
         if (!s1.equals("A")) {
            value = Integer.parseInt(s.substring(k, s.indexOf(",", k)));
            if (currentColor != value) {
               currentColor = value;
               g.setColor(availableColors[currentColor]);
            }
            k = s.indexOf(",", k) + 1;
         }
         if (s1.equals("A")) {
            value = Integer.parseInt(s.substring(k, s.indexOf(";", k)));
            // Font sizes: 1 small, 2 medium, 3 large; any other value keeps the current font.
            switch (value) {
               case 1:
                  g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL));
                  break;

               case 3:
                  g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                        Font.SIZE_LARGE));
                  break;

               case 2:
                  g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                        Font.SIZE_MEDIUM));
                  break;
            }
            k = s.indexOf(";", k) + 1;
            continue;
         }
         // Format E colour,text,x,y,anchor; the text runs to the next comma, so it cannot contain
         // one.
         if (s1.equals("E")) {
            l = k;
            k = s.indexOf(",", k);
            String text = s.substring(l, k);
            l = k + 1;
            k = s.indexOf(",", l);
            i[0] = Integer.parseInt(s.substring(l, k));
            l = k + 1;
            k = s.indexOf(",", l);
            i[1] = Integer.parseInt(s.substring(l, k));
            l = k + 1;
            k = s.indexOf(";", l);
            i[2] = Integer.parseInt(s.substring(l, k));
            k++;
            g.drawString(text, i[0], i[1], i[2]);
            continue;
         }
         // Format L colour,x,y; followed by any number of digit-led "x,y;" pairs, drawn as a
         // polyline from the start point; the first drawLine marks the start point with a single
         // pixel.
         if (s1.equals("L")) {
            l = k;
            k = s.indexOf(",", k);
            i[0] = Integer.parseInt(s.substring(l, k));
            l = k + 1;
            k = s.indexOf(";", l);
            i[1] = Integer.parseInt(s.substring(l, k));
            k++;
            int j1 = i[0];
            int k1 = i[1];
            g.drawLine(j1, k1, j1 + 1, k1);
            // A digit continues the point list, and any other character ends it and starts the
            // next command.
            while (k != length) {
               s1 = s.substring(k, k + 1);
               if (Character.isDigit(s1.charAt(0))) {
                  l = k;
                  k = s.indexOf(",", k);
                  i[0] = Integer.parseInt(s.substring(l, k));
                  l = k + 1;
                  k = s.indexOf(";", l);
                  i[1] = Integer.parseInt(s.substring(l, k));
                  k++;
                  g.drawLine(j1, k1, i[0], i[1]);
                  j1 = i[0];
                  k1 = i[1];
                  continue;
               }
               break;
            }

            continue;
         }
         // Format H colour,a,flag; followed by "x,y;" pairs, where a and flag stay fixed for every
         // pair.
         if (s1.equals("H")) {
            l = k;
            k = s.indexOf(",", k);
            i[0] = Integer.parseInt(s.substring(l, k));
            l = k + 1;
            k = s.indexOf(";", l);
            i[1] = Integer.parseInt(s.substring(l, k));
            k++;
            int j1 = i[0];
            int k1 = i[1];
            while (k != length) {
               s1 = s.substring(k, k + 1);
               if (Character.isDigit(s1.charAt(0))) {
                  l = k;
                  k = s.indexOf(",", k);
                  i[0] = Integer.parseInt(s.substring(l, k));
                  l = k + 1;
                  k = s.indexOf(";", l);
                  i[1] = Integer.parseInt(s.substring(l, k));
                  k++;
                  // Flag 0 draws a vertical line at x from y=a to y; any other flag draws a
                  // horizontal line at y from x=a to x.
                  if (k1 == 0) {
                     g.drawLine(i[0], j1, i[0], i[1]);
                  } else {
                     g.drawLine(j1, i[1], i[0], i[1]);
                  }
                  continue;
               }
               break;
            }
            continue;
         }
         // The remaining letters read three comma-ended numbers and one semicolon-ended number; an
         // unknown letter parses them and draws nothing.
         for (int k1 = 0; k1 < 3; k1++) {
            l = k;
            k = s.indexOf(",", k);
            i[k1] = Integer.parseInt(s.substring(l, k));
            k++;
         }

         l = k;
         k = s.indexOf(";", k);
         i[3] = Integer.parseInt(s.substring(l, k));
         k++;
         // B and C take x, y, width and height, and G takes two end points.
         if (s1.equals("B")) {
            g.fillRect(i[0], i[1], i[2], i[3]);
            continue;
         }
         if (s1.equals("C")) {
            g.drawRect(i[0], i[1], i[2], i[3]);
            continue;
         }
         if (s1.equals("G")) {
            g.drawLine(i[0], i[1], i[2], i[3]);
         }
      }
   }
}
