/*
 * Gives the set yyuid a lasting male name. With no Personal row, a row is created with a freshly
 * drawn name; with a row but an empty name, a name is drawn and updated; otherwise the stored name
 * is returned.
 */
package com.duowan.meow.bean.property;

import android.text.TextUtils;

import com.duowan.meow.bean.Personal;
import com.duowan.meow.db.DbManager;

import net.tsz.afinal.FinalDb;

public class MaleNameProperty extends Property {

	@Override
	public String getValue() {
		FinalDb db = DbManager.getInStance().getDb();
        Personal personal = db.findById(getYyuid(),
                Personal.class);
        String name = "";
        if (personal == null) {
            personal = new Personal();
            personal.setUserId(getYyuid());
            // Drawn by the base creatProperty, which favors names not yet handed out.
            name = creatProperty(MaleNames.class,"name");
            personal.setName(name);
            db.save(personal);
        } else if (TextUtils.isEmpty(personal.getName())) {
            name = creatProperty(MaleNames.class,"name");
            personal.setName(name);
            db.update(personal);
        } else {
            name = personal.getName();
        }
        return name;
	}

}
