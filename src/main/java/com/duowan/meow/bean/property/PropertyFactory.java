/*
 * Base of the property importers, each one filling a table once and then handing out values by
 * uid. The import state lives in one shared preferences file, where each table has its own boolean
 * key. Subclasses check noNeed2update before importing and call setUpdated afterward.
 */
package com.duowan.meow.bean.property;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 负责把assets中的本地属性存入DB，并按用户分配属性。
 */
public abstract class PropertyFactory {
    /**
     * One file holds the flags for every table; only the key tells the tables apart.
     */
    private static final String PREF_PROPERTY = "property";

    public abstract String getProperty(String uid);

    public abstract void initDB(Context context);

    /**
     * True once the table named by key has been imported.
     */
    protected boolean noNeed2update(Context context, String key) {
        return context.getSharedPreferences(PREF_PROPERTY, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Once set, the flag stays true, because nothing here clears it.
     */
    protected void setUpdated(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_PROPERTY, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, true);
        editor.commit();
    }
}
