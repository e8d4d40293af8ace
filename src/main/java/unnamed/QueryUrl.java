/*
 * Holds a URL as a base part plus an ordered list of name/value parameters, built either by
 * parsing a query string or by adding pairs, and rebuilds the text with toUrl. toUrl fills empty
 * values from stored settings and encodes values through CodecUtil, while the parsing constructor
 * turns "~"-prefixed values back into text. The other public fields are request details that copy
 * carries over, together with new NameValue objects for every parameter.
 */
package unnamed;

public final class QueryUrl {

    public String baseUrl;
    public NameValue[] params;
    public int mode;
    public int kind;
    public int level;
    public String token;
    public int status;
    public String title;
    public String tag;
    public int count;
    public int retries;
    public String body;

    public QueryUrl(String url) {
        int start = url.indexOf("?");
        // Without "?" the whole text is the base, and the start moved past its end stops the loop
        // at once.
        if (start == -1) {
            start = url.length();
        }

        this.baseUrl = url.substring(0, start);
        start = start + 1;

        int end;
        // Each pass takes the name up to the next "=" and the value up to the next "&" or the end:
        // "a?x=1&y=2" gives the base "a" with x=1 and y=2.
        for (; start < url.length() && start > 0; start = end + 1) {
            String name = url.substring(start, url.indexOf("=", start));
            int valueStart = url.indexOf("=", start) + 1;
            end = url.indexOf("&", valueStart);
            if (end == -1) {
                end = url.length();
            }
            this.addParam(name, QueryUrl.decodeValue(url.substring(valueStart, end)));
        }
    }

    public QueryUrl(String baseUrl, String tag) {
        this.baseUrl = baseUrl;
        this.tag = tag;
    }

    public final void addEmptyParam(String name) {
        this.addParam(name, "");
    }

    /**
     * Each added pair goes into an array one entry longer, keeping insertion order; a name can
     * appear twice, and getParam and setParam see only its first entry.
     */
    public final void addParam(String name, String value) {
        NameValue pair = new NameValue(name, value);
        if (this.params == null) {
            this.params = new NameValue[1];
            this.params[0] = pair;
            return;
        }

        NameValue[] old = this.params;
        this.params = new NameValue[old.length + 1];
        for (int index = 0; index < old.length; index++) {
            this.params[index] = old[index];
        }
        this.params[old.length] = pair;
    }

    public final void addPair(NameValue pair) {
        this.addParam(pair.name, pair.value);
    }

    public final void addPairs(NameValue[] pairs) {
        if (pairs == null) {
            return;
        }

        for (int index = 0; index < pairs.length; index++) {
            this.addPair(pairs[index]);
        }
    }

    public final String getParam(String name) {
        if (this.params == null) {
            return null;
        }

        for (int index = 0; index < this.params.length; index++) {
            if (this.params[index].name.equals(name)) {
                return this.params[index].value;
            }
        }
        return null;
    }

    /**
     * Only the first match is changed, and an unknown name is not added.
     */
    public final void setParam(String name, String value) {
        if (this.params == null) {
            return;
        }

        for (int index = 0; index < this.params.length; index++) {
            if (this.params[index].name.equals(name)) {
                this.params[index].value = value;
                return;
            }
        }
    }

    public final QueryUrl copy() {
        // Pairs are added as new NameValue objects, so setParam on the copy leaves this object's
        // pairs unchanged.
        QueryUrl result = new QueryUrl(this.baseUrl);
        result.tag = this.tag;
        result.mode = this.mode;
        result.kind = this.kind;
        result.level = this.level;
        result.token = this.token;
        result.title = this.title;
        result.count = this.count;
        result.status = this.status;
        result.body = this.body;
        result.retries = this.retries;
        result.addPairs(this.params);
        return result;
    }

    public final String toUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.baseUrl);
        // The first pair written gets "?" and every later one "&"; a pair with no value of its own
        // and no stored setting is left out entirely.
        String separator = "?";
        if (this.params != null) {
            for (int index = 0; index < this.params.length; index++) {
                // an empty value falls back to the stored setting of the same name
                String value;
                if (this.params[index].value != null && !this.params[index].value.equals("")) {
                    value = this.params[index].value;
                } else {
                    value = Settings.getSetting(this.params[index].name);
                }

                if (value != null && !value.equals("")) {
                    buffer.append(separator);
                    separator = "&";
                    buffer.append(this.params[index].name);
                    buffer.append("=");
                    // Values that CodecUtil flags, and the PWD parameter whenever it has a value,
                    // go out as encoded UTF-8 bytes; if UTF-8 is not supported, the bytes come
                    // from Settings.encodeModifiedUtf8 instead.
                    if (!CodecUtil.needsEncoding(value) && !this.params[index].name.equals("PWD")) {
                        buffer.append(value);
                    } else {
                        byte[] bytes;
                        try {
                            bytes = value.getBytes("UTF-8");
                        } catch (Exception e) {
                            bytes = Settings.encodeModifiedUtf8(value, "UTF-16BE");
                        }
                        buffer.append(CodecUtil.encode(bytes));
                    }
                }
            }
        }
        return buffer.toString();
    }

    // values starting with "~" are encoded
    private static String decodeValue(String value) {
        // An empty value or a lone "~" is returned as it is; otherwise the whole string, marker
        // included, goes to CodecUtil.decode and the bytes are read back by Settings.decodeUtf8.
        if (value.length() < 2) {
            return value;
        }

        if (value.substring(0, 1).equals("~")) {
            byte[] bytes = CodecUtil.decode(value);
            return Settings.decodeUtf8(bytes, 0, bytes.length);
        }
        return value;
    }

}
