package com.ixririx.qfmaster.utils.object;

/**
 * One row of the access-record list: who (name and unit) entered, and the time and date of entry.
 */
public class Record {
    private final String name;
    private final String unit;
    private final String time;
    private final String date;

    public Record(String name, String unit, String time, String date) {
        this.name = name;
        this.unit = unit;
        this.time = time;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }
}
