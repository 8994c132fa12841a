/*
 * Holds one record's name, date and time strings for showing in a list; it is Serializable.
 */
package app.data.schedule;

import java.io.Serializable;

public class RecordItem implements Serializable {
    public String name, date, time;

    public RecordItem(String id, String name, String date, String time) {
        this.name = name;
        this.date = date;
        this.time = time;
    }

}
