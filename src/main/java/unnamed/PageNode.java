/*
 * Holds a name/value tree and turns it into page objects. A node is either a leaf holding a text
 * value or an inner node holding child nodes. getValue reads one direct child by name, trying the
 * abbreviated key before the full key and decoding values that start with "~". parsePage reads
 * pageType and dispatches to a builder for that page type. Each builder calls fillPage for the
 * common fields, then turns repeated children into actions, items or data entries. Numeric fields
 * go through Integer.parseInt, so a non-numeric value throws NumberFormatException out of the
 * parse.
 */
package unnamed;

import java.util.Vector;

public final class PageNode
{
    private String name;

    private String value;

    /**
     * Null until the first addChild, then holds PageNode instances in insertion order; the lookups
     * and builders below cast each element to PageNode.
     */
    public Vector  children;

    /**
     * True at construction, cleared by addChild, and set again by setValue only while children is
     * still null.
     */
    public boolean leaf;

    public PageNode(String name)
    {
        this.name = name;
        this.leaf = true;
    }

    // values starting with "~" are stored encoded
    private static String decodeValue(String parStr)
    {
        // Strings shorter than two characters are returned unchanged, so a lone "~" is kept as
        // text; parStr must be non-null or length() throws.
        if (parStr.length() < 2)
        {
            return parStr;
        }
        // Only a leading "~" triggers decoding; the whole string, marker included, goes to
        // CodecUtil.decode and the resulting bytes are read back as text over their full length.
        if (parStr.substring(0, 1).equals("~"))
        {
            byte[] packed = CodecUtil.decode(parStr);
            return Settings.decodeUtf8(packed, 0, packed.length);
        }
        return parStr;
    }

    public final Vector getChildren()
    {
        // leaf becomes false only in addChild, which also creates the vector, so a non-null list
        // is returned whenever leaf is false.
        if (!this.leaf)
        {
            return this.children;
        }
        return null;
    }

    public final String getValue(String key)
    {
        // A leaf or a node never given children has nothing to look up, so every key yields null.
        if (this.children == null)
        {
            return null;
        }
        String shortKey = KeyAbbreviator.abbreviate(key);
        // When the key has a distinct short form, children under the short name are searched
        // first; the first name match ends the search, so an inner node under the short name
        // returns null even if a leaf under the full name exists.
        if (!shortKey.equals(key))
        {
            for (int i = 0; i < this.children.size(); i++)
            {
                PageNode child = (PageNode) this.children.elementAt(i);
                if (child.name.equals(KeyAbbreviator.abbreviate(key)))
                {
                    if (child.leaf)
                    {
                        return decodeValue(child.value);
                    }
                    // A matching child that has children of its own carries no value, so null is
                    // returned rather than searching on.
                    return null;
                }
            }
        }
        for (int i = 0; i < this.children.size(); i++)
        {
            PageNode child = (PageNode) this.children.elementAt(i);
            if (child.name.equals(key))
            {
                if (child.leaf)
                {
                    return decodeValue(child.value);
                }
                return null;
            }
        }
        return null;
    }

    private Vector findChildren(String key)
    {
        // Builders call this only after getValue has found a child, so children is non-null on
        // those paths and size() on the result is safe.
        if (this.children == null)
        {
            return null;
        }
        // Full-name matches are added first, then short-name matches, so the builders number their
        // array entries in that order; with no match the vector is empty, not null.
        Vector out = new Vector();
        for (int i = 0; i < this.children.size(); i++)
        {
            PageNode child = (PageNode) this.children.elementAt(i);
            if (child.name.equals(key))
            {
                out.addElement(child);
            }
        }
        String shortKey = KeyAbbreviator.abbreviate(key);
        if (!shortKey.equals(key))
        {
            for (int i = 0; i < this.children.size(); i++)
            {
                PageNode child = (PageNode) this.children.elementAt(i);
                if (child.name.equals(KeyAbbreviator.abbreviate(key)))
                {
                    out.addElement(child);
                }
            }
        }
        return out;
    }

    public final void setValue(String value)
    {
        // Once a node has children, assigning a value is ignored, so a node never holds both.
        if (this.children == null)
        {
            this.value = value;
            this.leaf = true;
        }
    }

    public final void addChild(PageNode child)
    {
        if (this.children == null)
        {
            // The vector is created lazily on the first child.
            this.children = new Vector();
        }
        this.children.addElement(child);
        this.leaf = false;
    }

    private NameValue parseVar()
    {
        String name = getValue("varName");
        if (name == null)
        {
            return null;
        }
        NameValue v = new NameValue(name);
        String val = getValue("varValue");
        // An empty varValue is treated like a missing one and leaves the NameValue without an
        // assigned value.
        if (val != null && !val.equals(""))
        {
            v.value = val;
        }
        return v;
    }

    private QueryUrl parseAction()
    {
        // actionCode is required; without it the node yields null and none of the optional fields
        // are read.
        String url = getValue("actionCode");
        if (url == null)
        {
            return null;
        }
        QueryUrl a = new QueryUrl(url);
        String label = getValue("shortLabel");
        if (label != null)
        {
            a.tag = label;
        }
        String sMethod = getValue("commandType");
        if (sMethod != null)
        {
            a.mode = Integer.parseInt(sMethod);
        }
        String kind = getValue("priority");
        if (kind != null)
        {
            a.kind = Integer.parseInt(kind);
        }
        String sLevel = getValue("GetType");
        if (sLevel != null)
        {
            a.level = Integer.parseInt(sLevel);
        }
        String token = getValue("preText");
        if (token != null)
        {
            a.token = token;
        }
        String tokenName = getValue("preTextName");
        if (tokenName != null)
        {
            a.title = tokenName;
        }
        String sTokenKind = getValue("preTextType");
        if (sTokenKind != null)
        {
            a.count = Integer.parseInt(sTokenKind);
        }
        String sTokenMax = getValue("preTextLen");
        if (sTokenMax != null)
        {
            a.status = Integer.parseInt(sTokenMax);
        }
        String sTokenKinds = getValue("preType");
        if (sTokenKinds != null)
        {
            a.retries = Integer.parseInt(sTokenKinds);
        }
        // One slot per getVar child; a slot is null when that child has no varName.
        Vector params = findChildren("getVar");
        a.params = new NameValue[params.size()];
        for (int i = 0; i < params.size(); i++)
        {
            PageNode param = (PageNode) params.elementAt(i);
            a.params[i] = param.parseVar();
        }
        return a;
    }

    private TextItem parseItem()
    {
        // itemText is required, and the same value is then also copied into the item's text below.
        String label = getValue("itemText");
        if (label == null)
        {
            return null;
        }
        TextItem it = new TextItem(label);
        String kind = getValue("itemType");
        if (kind != null)
        {
            it.type = Integer.parseInt(kind);
        }
        String def = getValue("itemText");
        if (def != null)
        {
            it.text = def;
        }
        String inputMode = getValue("itemTextType");
        if (inputMode != null)
        {
            it.inputMode = Integer.parseInt(inputMode);
        }
        String title = getValue("itemName");
        if (title != null)
        {
            it.hint = title;
        }
        String value = getValue("itemValue");
        if (value != null)
        {
            it.content = value;
        }
        String len = getValue("itemLen");
        if (len != null)
        {
            it.extraChars = Integer.parseInt(len);
        }
        return it;
    }

    private void fillPage(Page out)
    {
        // Sets the fields shared by all page types; each is assigned only when present.
        String title = getValue("pageTitle");
        if (title != null)
        {
            out.title = title;
        }
        String kind = getValue("pageType");
        if (kind != null)
        {
            out.kind = Integer.parseInt(kind);
        }
        String fmt = getValue("pageVer");
        if (fmt != null)
        {
            Integer.parseInt(fmt);
        }
        String mode = getValue("bufferType");
        if (mode != null)
        {
            out.bufferType = Integer.parseInt(mode);
        }
        String back = getValue("backType");
        if (back != null)
        {
            out.backType = Integer.parseInt(back);
        }
        String keep = getValue("canAddFavo");
        if (keep != null)
        {
            out.canAddFavo = Integer.parseInt(keep);
        }
        String source = getValue("url");
        if (source != null)
        {
            out.url = source;
        }
        String refresh = getValue("refresh");
        if (refresh != null)
        {
            out.refresh = Integer.parseInt(refresh);
        }
        Vector actions = findChildren("ntgAction");
        // One option per ntgAction child in findChildren order; an entry is null when that child
        // has no actionCode.
        out.options = new QueryUrl[actions.size()];
        for (int i = 0; i < actions.size(); i++)
        {
            PageNode node = (PageNode) actions.elementAt(i);
            out.options[i] = node.parseAction();
        }
        // optionCount always equals the array length.
        out.optionCount = out.options.length;
        // setVar children become the page's NameValue elements, again in findChildren order.
        Vector globals = findChildren("setVar");
        out.elements = new NameValue[globals.size()];
        for (int i = 0; i < globals.size(); i++)
        {
            PageNode node = (PageNode) globals.elementAt(i);
            out.elements[i] = node.parseVar();
        }
    }

    private ItemList parseListPage()
    {
        // pageCode is checked again here, although parsePage has already required it.
        String url = getValue("pageCode");
        if (url == null)
        {
            return null;
        }
        ItemList result = new ItemList(url);
        fillPage(result);
        Vector listItems = findChildren("listItem");
        // Each listItem child is parsed as an action, and itemCount is set to the array length.
        result.items = new QueryUrl[listItems.size()];
        for (int i = 0; i < listItems.size(); i++)
        {
            PageNode node = (PageNode) listItems.elementAt(i);
            result.items[i] = node.parseAction();
        }
        result.itemCount = result.items.length;
        return result;
    }

    private ItemForm parseFormPage()
    {
        String url = getValue("pageCode");
        if (url == null)
        {
            return null;
        }
        ItemForm result = new ItemForm(url);
        fillPage(result);
        Vector fields = findChildren("formItem");
        // Each formItem child becomes a TextItem; entries lacking itemText are null.
        result.items = new TextItem[fields.size()];
        for (int i = 0; i < fields.size(); i++)
        {
            PageNode node = (PageNode) fields.elementAt(i);
            result.items[i] = node.parseItem();
        }
        result.itemCount = result.items.length;
        return result;
    }

    private TextPageResult parseRfPage()
    {
        String url = getValue("pageCode");
        if (url == null)
        {
            return null;
        }
        TextPageResult result = new TextPageResult(url);
        fillPage(result);
        Vector actions = findChildren("RFAction");
        // Only the first RFAction child is used, and at least one must exist, since elementAt(0)
        // throws on an empty vector.
        result.query = ((PageNode) actions.elementAt(0)).parseAction();
        result.data = getValue("data");
        return result;
    }

    private WaitScreen parseDrawPage()
    {
        String url = getValue("pageCode");
        if (url == null)
        {
            return null;
        }
        WaitScreen result = new WaitScreen(url);
        fillPage(result);
        Vector drawItems = findChildren("drawData");
        // itemCount is set before parsing, so it counts drawData children including any that yield
        // null.
        result.itemCount = drawItems.size();
        result.items = new DataItem[drawItems.size()];
        for (int i = 0; i < drawItems.size(); i++)
        {
            PageNode node = (PageNode) drawItems.elementAt(i);
            result.items[i] = node.parseData();
        }
        return result;
    }

    private ScreenPage parseTypedPage(int kind)
    {
        String url = getValue("pageCode");
        if (url == null)
        {
            return null;
        }
        // Types 4 and 5 carry only the common fields; the numeric type is passed through to tell
        // them apart.
        ScreenPage result = new ScreenPage(url, kind);
        fillPage(result);
        return result;
    }

    public final Page parsePage()
    {
        String kind = getValue("pageType");
        if (kind == null)
        {
            return null;
        }
        // Example: pageType "3" dispatches to parseFormPage; "7" falls through the switch to null;
        // a non-numeric value throws NumberFormatException.
        int tag = Integer.parseInt(kind);
        // A missing pageCode stops the parse before any builder runs.
        String url = getValue("pageCode");
        if (url == null)
        {
            return null;
        }
        switch (tag)
        {
        case 1:
            return parseDrawPage();
        case 2:
            return parseListPage();
        case 3:
            return parseFormPage();
        case 6:
            return parseRfPage();
        case 4:
        case 5:
            return parseTypedPage(tag);
        }
        return null;
    }

    public final DataItem parseData()
    {
        // dataCode is required; the same value also becomes the item's title below.
        String id = getValue("dataCode");
        if (id == null)
        {
            return null;
        }
        DataItem item = new DataItem(id);
        String name = getValue("dataCode");
        if (name != null)
        {
            item.title = name;
        }
        String type = getValue("refreshType");
        if (type != null)
        {
            // The refresh and type values are parsed but not kept, so a non-numeric value still
            // throws NumberFormatException.
            Integer.parseInt(type);
        }
        String sInter = getValue("refreshInter");
        if (sInter != null)
        {
            Integer.parseInt(sInter);
        }
        String data = getValue("data");
        if (data != null)
        {
            item.extra = data;
        }
        String kind = getValue("dataType");
        if (kind != null)
        {
            Integer.parseInt(kind);
        }
        String value = getValue("dataID");
        if (value != null)
        {
            item.value = value;
        }
        return item;
    }
}
