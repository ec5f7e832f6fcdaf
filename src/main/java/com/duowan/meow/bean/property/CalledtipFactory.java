/*
 * Seeds the Calledtip table from the calledtips.txt asset, one row per line, and hands out a
 * random tip through CalledtipProperty. initDB skips the reload when noNeed2update reports the
 * class name as done; otherwise it replaces all rows and records the name with setUpdated.
 * getProperty ignores its uid because tips are not tied to a user.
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
 * 负责保存本地的被叫属性到DB。
 */
public class CalledtipFactory extends PropertyFactory {

    @Override
    public String getProperty(String uid) {
        Property property = new CalledtipProperty();
        return property.getValue();
    }

    @Override
    public void initDB(Context context) {
        String name = Calledtip.class.toString();
        FinalDb db = DbManager.getInStance().getDb();
        // Loaded only so the skip branch can log how many rows exist; the reload branch discards
        // it.
        List<Calledtip> calledtips = db.findAll(Calledtip.class);

        if (noNeed2update(context, name)) {
            Logger.i("本地被叫tips数据已存入DB，跳过该初始化步骤。(数目:" + calledtips.size() + ")");
        } else {
            calledtips = new ArrayList<>();
            InputStream is = null;
            try {
                is = context.getAssets().open("calledtips.txt");
                // read file
                String[] array = Utils.loadTextFile(is).split("[\\n]");
                Calledtip calledtip;
                for (String item : array) {
                    calledtip = new Calledtip();
                    calledtip.setName(item.trim());
                    calledtips.add(calledtip);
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

            // Clearing before saving keeps a reload from duplicating rows; these steps run even
            // after a caught exception, saving whatever lines were read.
            db.deleteAll(Calledtip.class);
            db.saveList(calledtips);
            setUpdated(context, name);
            Logger.d("存入被叫tips 数目：" + calledtips.size());
        }
    }

}
