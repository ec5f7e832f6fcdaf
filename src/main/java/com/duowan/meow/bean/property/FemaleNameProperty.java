/*
 * Returns a lasting female name for the set yyuid. The first call draws one through the base
 * creatProperty and stores it on that user's Personal row; later calls return the stored name.
 */
package com.duowan.meow.bean.property;

import android.text.TextUtils;

import com.duowan.meow.bean.Personal;
import com.duowan.meow.db.DbManager;

import net.tsz.afinal.FinalDb;

public class FemaleNameProperty extends Property {

	@Override
	public String getValue() {
		FinalDb db = DbManager.getInStance().getDb();
        Personal personal = db.findById(getYyuid(),
                Personal.class);
        String name = "";
        if (personal == null) {
            personal = new Personal();
            personal.setUserId(getYyuid());
            name = creatProperty(FemaleNames.class,"name");
            personal.setName(name);
            db.save(personal);
        } else if (TextUtils.isEmpty(personal.getName())) {
            name = creatProperty(FemaleNames.class,"name");
            personal.setName(name);
            db.update(personal);
        } else {
            name = personal.getName();
        }
        return name;
	}

}
