package com.ixririx.qfmaster.utils.object;

/**
 * A user's face template as stored in the local user table: uid, name and the Base64 template.
 */
public class Template {
    private final int uid;
    private final String name;
    private final String template;

    public Template(int uid, String name, String template) {
        this.uid = uid;
        this.name = name;
        this.template = template;
    }

    public int getUID() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getTemplate() {
        return template;
    }
}
