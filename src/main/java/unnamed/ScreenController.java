/*
 * Moves the app between pages. showScreen releases the previous page, loads the new page's
 * elements into Settings, builds its Displayable, and attaches back, info and menu commands. In
 * full-screen mode it hands the commands to the status painter instead. It then records the page
 * in the cache and the history. commandAction turns a command or list selection into a QueryUrl,
 * fills its parameters from form fields, page elements and stored settings, and sends it through
 * midlet.client.handleRequest. Canvases reach this controller and the midlet through the static
 * getMidlet, which returns null until the constructor has run.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import main.NTG2MIDlet;

public final class ScreenController implements CommandListener {

    private static NTG2MIDlet midlet;
    public Display display;

    /**
     * Rebuilt for each shown page. Position i matches currentScreen.options[i], and commandAction
     * relies on that to map a command back to its option.
     */
    private Command[] menuCommands;

    public Page currentScreen = null;
    public Command backCommand;
    private Command infoCommand;
    private Command addToBarCommand;
    public MainMenuCanvas mainCanvas;

    public ScreenController(NTG2MIDlet midlet) {
        backCommand = new Command("返回", Command.BACK, 1);
        infoCommand = new Command("系统信息", Command.ITEM, 2);
        addToBarCommand = new Command("加入我的栏目", Command.ITEM, 2);
        ScreenController.midlet = midlet;

        this.display = Display.getDisplay(ScreenController.midlet);

        mainCanvas = new MainMenuCanvas(this.display, ScreenController.midlet);


    }

    public static NTG2MIDlet getMidlet() {
        return ScreenController.midlet;
    }

    public final Command getCommand(int index) {
        return menuCommands[index];
    }

    public final void showStart() {
        display.setCurrent(mainCanvas);
        Settings.pushHistory("START");
    }

    public final void showScreen(Page screen) {
        if (screen == null) {
            return;
        }

        // Kind 0 pages are never displayed. commandAction follows their first option instead.
        if (screen.kind == 0) {
            return;
        }

        if (currentScreen != null) {
            // The outgoing page is released before being replaced, for example so that a
            // WaitScreen stops its render thread.
            currentScreen.release();
        }

        currentScreen = screen;

        //保存当前记录属性信息
        if (screen.elements != null) {
            Settings.loadSettings(screen.elements);
        }

        Displayable newScreen = screen.createDisplayable();

        if (screen.canAddFavo != 0) {
            if (!AppConfig.fullScreenMode) {
                newScreen.addCommand(addToBarCommand);
            }
        }

        if (newScreen != null) {
            // Back is offered only when the page asks for it and the history is not empty.
            if (screen.backType > 0
                    && Settings.history.size() > 0) {
                if (!AppConfig.fullScreenMode) {
                    newScreen.addCommand(backCommand);
                }
            }

            if (AppConfig.skipNetwork && !AppConfig.fullScreenMode) {
                newScreen.addCommand(infoCommand);
            }

            if (screen.options != null) {

                menuCommands = new Command[screen.optionCount];
                for (int index = 0; index < screen.optionCount; ++index) {
                    // The option's kind becomes the command type, with 0 mapped to ITEM.
                    int priority = screen.options[index].kind;
                    if (priority == 0) {
                        priority = Command.ITEM;
                    }
                    //条目名称中含有'-'时，不显示第一个'-'及其前面的部分
                    String lineName = screen.options[index].tag;
                    int pos = lineName.indexOf('-');
                    if (pos == -1) {
                        menuCommands[index] = new Command(screen.options[index].tag, priority, 1);
                    } else {
                        // Only the first dash is dropped, so "A-B-C" shows as "B-C".
                        menuCommands[index] = new Command(screen.options[index].tag.substring(screen.options[index].tag.indexOf('-') + 1), priority, 1);
                    }
                    if (!AppConfig.fullScreenMode) {
                        newScreen.addCommand(menuCommands[index]);
                    }
                }
            } else {
                menuCommands = new Command[0];
            }
            if (!AppConfig.fullScreenMode) {
                newScreen.setCommandListener(this);
                display.setCurrent(newScreen);
            } else {
                // In full-screen mode the new displayable must be a Canvas. The status painter
                // draws its soft-key bar and menus with these commands.
                MainMenuCanvas.statusPainter.canvas = (Canvas) newScreen;
                MainMenuCanvas.statusPainter.clearCommands();
                MainMenuCanvas.statusPainter.setCommands(menuCommands);
                display.setCurrent(newScreen);
                MainMenuCanvas.statusPainter.paint();
            }
        }

        // The page is cached and added to the history even when no displayable was built.
        Settings.cacheLink(screen);
        Settings.pushHistoryLink(screen);
    }


    public final void commandAction(Command command, Displayable screen) {
        QueryUrl request = null;
        String targetUrl = null;
        Page response;

        Settings.lastUrl = null;

        if (command == backCommand) {
            // The history is popped relative to the current page's url, and the page it returns is
            // requested again.
            targetUrl = Settings.popHistory(currentScreen.url);
            request = new QueryUrl(targetUrl);
            response = midlet.client.handleRequest(request);
            showScreen(response);
            return;
        }

        if (command == infoCommand) {
            request = new QueryUrl("CFG_SYSINFO", "系统信息");
            response = midlet.client.handleRequest(request);
            showScreen(response);
            return;
        }

        if (command == addToBarCommand) {
            request = new QueryUrl("MyInfo", "");
            request.addParam("_MYINFO", Settings.getSetting("_MYINFO"));
            request.addParam("infoCode", currentScreen.pageCode);
            request.addParam("infoName", currentScreen.title);
            response = midlet.client.handleRequest(request);
            showScreen(response);
            return;
        }

        if (command == List.SELECT_COMMAND) {
            if (AppConfig.fullScreenMode) {
                // The selected row's page item becomes the request. The index comes from
                // ListCanvas in full-screen mode and from the List otherwise.
                request = ((ItemList) currentScreen).items[((ListCanvas) screen).selectedIndex].copy();
            } else {
                request = ((ItemList) currentScreen).items[((List) screen)
                        .getSelectedIndex()].copy();
            }
        }

        // find the corresponding Query
        int index = -1;
        // If the command matches a menu option, that option replaces any request chosen by
        // selection.
        for (int i = 0; i < currentScreen.optionCount; ++i) {
            if (command == menuCommands[i]) {
                index = i;
                break;
            }
        }

        if (index > -1) {
            request = currentScreen.options[index].copy();
            // On a kind 3 (form) page the field values go into the request, named by each item's
            // hint.
            if (currentScreen.kind == 3) {
                if (AppConfig.fullScreenMode) {
                    FormScreen form = (FormScreen) screen;
                    // In full-screen mode only type 1 items are sent, with their typed content as
                    // the value.
                    for (int i = 0; i < form.form.items.length; i++) {
                        if (form.form.items[i].type == 1) {
                            NameValue nameValue = new NameValue(form.form.items[i].hint);
                            nameValue.value = form.form.items[i].content;
                            request.addPair(nameValue);
                        }
                    }
                } else {
                    ItemForm form = (ItemForm) currentScreen;
                    // Form item i is read from position i of the Form, so the two orders must
                    // match.
                    for (int i = 0; i < form.itemCount; ++i) {
                        NameValue nameValue = null;
                        if ((form.items[i]).type == 1) {
                            nameValue = new NameValue(form.items[i].hint);
                            nameValue.value = ((TextField) ((Form) screen).get(i)).getString();
                            request.addPair(nameValue);
                        }
                        String b = "";
                        if ((form.items[i]).type == 3) {
                            nameValue = new NameValue(form.items[i].hint);
                            ChoiceGroup group = (ChoiceGroup) ((Form) screen).get(i);
                            for (int j = 0; j < group.size(); j++) {
                                if (group.isSelected(j)) {
                                    // A multiple-choice group is sent as one digit per entry. For
                                    // example, entries selected, unselected, selected give "101".
                                    b += "1";
                                } else {
                                    b += "0";
                                }
                            }

                            nameValue.value = b;
                            request.addPair(nameValue);
                        }
                        if ((form.items[i]).type == 4) {
                            nameValue = new NameValue(form.items[i].hint);
                            ChoiceGroup group = (ChoiceGroup) ((Form) screen).get(i);
                            int j = group.getSelectedIndex();
                            // A single-choice group is sent as the selected index, for example
                            // "2".
                            nameValue.value = Integer.toString(j);
                            request.addPair(nameValue);
                        }
                        if (nameValue != null) {
                            System.out.println("NTGContral->commandAction:Form->Var->Name=" + nameValue.name + " value=" + nameValue.value);
                        }
                    }
                }
            }
        }

        // Nothing is sent without a request or with a null or empty base URL.
        if (request == null) {
            return;
        }

        if (request.baseUrl == null) {
            return;
        }

        if (request.baseUrl.equals("")) {
            return;
        }

        // sends new query if valid
        request.addPairs(currentScreen.elements);

        // Parameters that are still empty are filled from the stored setting of the same name.
        if (request.params != null) {
            for (int i = 0; i< request.params.length; i++) {
                if (request.params[i].value == null
                        || request.params[i].value.equals("")) {
                    String tempValue = Settings.getSetting(request.params[i].name);
                    if (tempValue != null && tempValue != "") {
                        request.params[i].value = tempValue;
                    }
                }
            }
        }

        response = midlet.client.handleRequest(request);
        if ((response != null)
                && (response.kind == 0)) {
            // A kind 0 response is not shown. Its first option is requested once and that result
            // is shown.
            showScreen(midlet.client.handleRequest(response.options[0]));
            return;
        } else {
            showScreen(response);
        }
    }
}
