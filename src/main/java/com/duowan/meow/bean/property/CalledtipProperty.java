/*
 * Picks one random Calledtip row and returns its name column. The base selection is overridden, so
 * rows are never marked as used and an empty table yields an empty string instead of null.
 */
package com.duowan.meow.bean.property;

import com.duowan.meow.db.DbManager;
import com.duowan.meow.utils.Logger;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.utils.ClassUtils;

public class CalledtipProperty extends Property {

	@Override
	public String getValue() {
		return creatProperty(Calledtip.class,"name");
	}

	@Override
	String creatProperty(Class clsz, String column) {
		FinalDb db = DbManager.getInStance().getDb();
        DbModel dbModel = db.findDbModelBySQL("SELECT * FROM '"
                + ClassUtils.getTableName(clsz)
                + "' ORDER BY RANDOM() LIMIT 1;");
        // Default returned when the table has no rows.
        String name = "";
        if (dbModel != null) {
        	name = dbModel.getString(column);
        }
        Logger.d("tips: " + name);
        return name;
	}

}
