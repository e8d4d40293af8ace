/*
 * Collects text items for a page of kind 3 and turns them into a screen. Items are appended one at
 * a time by copying into an array one slot longer, keeping itemCount equal to the array length.
 * getTotalSize sums the line count each item reports and keeps the sum after the first call.
 * createDisplayable either hands the whole page to a full-screen view or builds a Form with one
 * element per item, chosen by the item's type.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Page of kind 3 holding a growing list of TextItem entries shown as a Form or a full-screen
 * view.
 */
public final class ItemForm extends Page {

   public TextItem[] items; // 显示的条目
   public int itemCount;    // 显示的条目数目
   /**
    * -1 means not yet computed; addItem leaves it unchanged, so the total reflects only the items
    * present at the first getTotalSize call.
    */
   private int cachedTotal = -1; // 缓存的总条目数

   public ItemForm(String pageCode) {
      super(pageCode);
      kind = 3;
   }

   public ItemForm(String pageCode, String pageTitle) {
      super(pageCode);
      this.title = pageTitle;
      kind = 3;
   }

   /**
    * 添加一个条目(指定)
    * 
    * @param item 指定的条目
    */
   public final void addItem(TextItem item) {
      // The array grows by exactly one slot per call, so adding n items copies about n*n/2
      // references in all.
      if (items == null) {
         itemCount = 1;
         items = new TextItem[itemCount];
         items[0] = item;
      } else {
         TextItem[] items2 = items;
         items = new TextItem[items2.length + 1];
         for (int i = 0; i < items2.length; i++)
            items[i] = items2[i];
         items[items2.length] = item;
         itemCount = items.length;
      }

   }

   /**
    * 获取显示内容的条目数目(经过规划计算的)
    * 
    * @return 实际显示用条目个数
    */
   public final int getTotalSize() {
      if (cachedTotal != -1) {
         return cachedTotal;
      } else {
         cachedTotal = 0;
         // Needs at least one added item, since items stays null until the first addItem.
         for (int i = 0; i < items.length; i++)
            cachedTotal += items[i].getLineCount();

         return cachedTotal;
      }
   }

   /**
    * 构建MIDP的Form
    * 
    * @return 使用javax.microedition.lcdui.Form控件构建的对象
    */
   public final Displayable createDisplayable() {
      // Scratch holder for the position of the next comma while splitting option lists.
      int len = 0;
      // In full-screen mode no Form is built; the FormScreen receives this page and its title.
      if (AppConfig.fullScreenMode) {
         return new FormScreen(title, this);
      }
      Form form = new Form(title);
      for (int i = 0; i < itemCount; i++) {
         // Types other than 0, 1, 3 and 4 add nothing to the Form.
         switch (items[i].type) {
            case 0: // '\0'
               // Type 0 is plain text followed by the configured line separator.
               form.append((new StringBuffer()).append(items[i].text).append(AppConfig.lineSeparator)
                     .toString());
               break;

            case 1: // '\001'
               // Input mode 5 is passed to TextField as 0; any other mode is passed unchanged.
               if (items[i].inputMode != 5)
                  form.append(new TextField(items[i].text, items[i].content,
                        items[i].extraChars, items[i].inputMode));
               else
                  form.append(new TextField(items[i].text, items[i].content,
                        items[i].extraChars, 0));
               break;

            case 3: // '\003'
               ChoiceGroup choicegroup = new ChoiceGroup("多选框", Choice.MULTIPLE);
               int k = 0;
               // The text is a list in which every option, the last included, ends with a comma:
               // "a,b," yields options a and b, while a missing final comma makes indexOf return
               // -1 and substring throw.
               while (k < items[i].text.length()) {
                  len = items[i].text.indexOf(",", k);
                  String s1 = items[i].text.substring(k, len);
                  k = len + 1;
                  choicegroup.append(s1, null);
               }
               form.append(choicegroup); //把选择组对象加入到Form对象的显示集合中
               break;

            case 4: // '\004'
               ChoiceGroup choicegroup1 = new ChoiceGroup("单选框", Choice.EXCLUSIVE);
               int l = 0;
               // Same splitting rule as type 3, but the options form a single-choice group.
               while (l < items[i].text.length()) {
                  len = items[i].text.indexOf(",", l);
                  String s2 = items[i].text.substring(l, len);
                  l = len + 1;
                  choicegroup1.append(s2, null);
               }
               form.append(choicegroup1); //把选择组对象加入到Form对象的显示集合中
               break;
         }
      }

      return form;
   }
}
