/*
 * Returns a lasting icon path for the set yyuid. The first call draws a Head path via the base
 * creatProperty and saves it on the user's Personal row; later calls reuse that stored icon.
 */
package com.duowan.meow.bean.property;

import android.text.TextUtils;

import com.duowan.meow.bean.Personal;
import com.duowan.meow.db.DbManager;

import net.tsz.afinal.FinalDb;

public class IconProperty extends Property {

    @Override
    public String getValue() {
        FinalDb db = DbManager.getInStance().getDb();
        Personal personal = db.findById(getYyuid(), Personal.class);
        String path = "";
        if (personal == null) {
            personal = new Personal();
            personal.setUserId(getYyuid());
            path = creatProperty(Head.class, "path");
            personal.setIcon(path);
            db.save(personal);
        } else if (TextUtils.isEmpty(personal.getIcon())) {
            path = creatProperty(Head.class, "path");
            personal.setIcon(path);
            db.update(personal);
        } else {
            path = personal.getIcon();
        }
        return path;
    }

}
