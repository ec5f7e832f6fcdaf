/*
 * Base for value generators that hold a yyuid and draw a random row from a property table.
 * creatProperty prefers rows whose use column is not 999, marks the chosen row with 999, and falls
 * back to any row once none are left unmarked.
 */
package com.duowan.meow.bean.property;

import com.duowan.meow.db.DbManager;
import com.duowan.meow.utils.Logger;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.utils.ClassUtils;

public abstract class Property {

    private String yyuid;

    public String getYyuid() {
        return yyuid;
    }

    public void setYyuid(String yyuid) {
        this.yyuid = yyuid;
    }

    abstract String getValue();

    String creatProperty(Class clsz, String column) {
        FinalDb db = DbManager.getInStance().getDb();
        DbModel dbModel = db.findDbModelBySQL("SELECT * FROM '"
                + ClassUtils.getTableName(clsz)
                + "' where use <> 999 ORDER BY RANDOM() LIMIT 1;");
        String name = null;
        if (dbModel != null) {
            // Marks the row so later draws skip it. Once every row carries 999, the query above
            // finds nothing and the fallback below reuses any row.
            db.findDbModelBySQL("update '"
                    + ClassUtils.getTableName(clsz) + "' set use = 999 where id ="
                    + dbModel.getInt("id"));
            Logger.d("分配未使用过的: ");
        } else {
            dbModel = db.findDbModelBySQL("SELECT * FROM '"
                    + ClassUtils.getTableName(clsz) + "' ORDER BY random() LIMIT 1;");
            Logger.d("分配使用过的: ");
        }
        // The name stays null only when the table has no rows at all.
        if (dbModel != null) {
            name = dbModel.getString(column);
        }
        Logger.d(name);
        return name;
    }

}
