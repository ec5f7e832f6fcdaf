/*
 * Stores each file name under the icons asset folder as a Head row and hands out icons per user
 * through IconProperty. Like the other factories, it reloads only when noNeed2update reports the
 * class name as not yet done.
 */
package com.duowan.meow.bean.property;

import android.content.Context;

import com.duowan.meow.db.DbManager;
import com.duowan.meow.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * 负责保存本地的头像到DB。
 */
public class IconFactory extends PropertyFactory {

	@Override
	public String getProperty(String uid) {
		Property property = new IconProperty();
		property.setYyuid(uid);
		return property.getValue();
	}

	@Override
	public void initDB(Context context) {

		String className = Head.class.toString();
		FinalDb db = DbManager.getInStance().getDb();
		List<Head> heads = db.findAll(Head.class);

		if (noNeed2update(context, className)) {
			Logger.i("本地头像数据已存入DB，跳过该初始化步骤。(数目:" + heads.size() + ")");
		} else {
			heads = new ArrayList<Head>();
			try {
				// AssetManager.list returns bare file names, so a stored path such as a.png lacks
				// the icons folder prefix.
				String[] array = context.getAssets().list("icons");
				Head head;
				for (String item : array) {
					head = new Head();
					head.setPath(item);
					heads.add(head);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
			}

			db.deleteAll(Head.class);
			db.saveList(heads);
			setUpdated(context, className);
			Logger.d("存入头像 数目：" + heads.size());
		}

	}

}
