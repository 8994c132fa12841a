/*
 * Plain mutable record of one work code with its parent ID, level, remark, child count and in-use
 * flag.
 */
package com.ixririx.qfmaster.utils.object;

public class WorkCodeInfo {
    public int workcode;
    public int parentid;
    public int id;
    public int level;
    public String remark;
    public int childcount;
    public boolean inused;

    public void setChildcount(int childcount) {
        this.childcount = childcount;
    }
}
