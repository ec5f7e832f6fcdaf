// Stand-in for afinal's ORM: one result row of FinalDb.findDbModelBySQL, column name -> value as text.
package net.tsz.afinal.db.sqlite;

import java.util.HashMap;
import java.util.Map;

public class DbModel {

    private final Map<String, String> values = new HashMap<String, String>();

    public void set(String column, String value) {
        values.put(column, value);
    }

    public String getString(String column) {
        return values.get(column);
    }

    /** The column's value as an int; 0 when it is null or missing. */
    public int getInt(String column) {
        String v = values.get(column);
        return v == null ? 0 : (int) Double.parseDouble(v);
    }
}
