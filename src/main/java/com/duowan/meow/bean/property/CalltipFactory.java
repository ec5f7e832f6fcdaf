/*
 * Loads the calltips.txt asset into the Calltip table, one trimmed row per line, unless
 * noNeed2update reports the class name as done. Random tips are served through CalltipProperty,
 * and the uid is not used.
 */
package com.duowan.meow.bean.property;

import android.content.Context;

import com.duowan.meow.db.DbManager;
import com.duowan.meow.utils.Logger;
import com.duowan.meow.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 负责保存本地的主叫属性到DB。
 */
public class CalltipFactory extends PropertyFactory {

	@Override
	public String getProperty(String uid) {
		Property property = new CalltipProperty();
		return property.getValue();
	}

	@Override
	public void initDB(Context context) {
		String name = Calltip.class.toString();
		FinalDb db = DbManager.getInStance().getDb();
		// Read only for the row count logged when loading is skipped.
		List<Calltip> calltips = db.findAll(Calltip.class);

		if (noNeed2update(context, name)) {
			Logger.i("本地主叫tips数据已存入DB，跳过该初始化步骤。(数目:" + calltips.size() + ")");
		} else {
			calltips = new ArrayList<Calltip>();
			InputStream is = null;
			try {
				is = context.getAssets().open("calltips.txt");
				// read file
				String[] array = Utils.loadTextFile(is).split("[\\n]");
				Calltip calltip;
				for (String item : array) {
					calltip = new Calltip();
					calltip.setName(item.trim());
					calltips.add(calltip);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Old rows are deleted first so that a reload replaces them rather than appending. The
			// save and setUpdated run even if reading threw, using the lines gathered so far.
			db.deleteAll(Calltip.class);
			db.saveList(calltips);
			setUpdated(context, name);
			Logger.d("存入主叫tip 数目：" + calltips.size());
		}
	}

}
