/*
 * Fills the FemaleNames table from the female.txt asset and gives each user a female name through
 * FemaleNameProperty, passing the uid so the name is kept on that user's Personal row. initDB
 * loads only when noNeed2update says the class name is not yet recorded, then marks it with
 * setUpdated.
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
 * 负责保存本地的女性名字到DB。
 */
public class FemaleNameFactory extends PropertyFactory {

    @Override
    public String getProperty(String uid) {
        Property property = new FemaleNameProperty();
        property.setYyuid(uid);
        return property.getValue();
    }

    @Override
    public void initDB(Context context) {
        String name = FemaleNames.class.toString();
        FinalDb db = DbManager.getInStance().getDb();
        // Only the size is used, for the skip log.
        List<FemaleNames> femaleNameList = db.findAll(FemaleNames.class);

        if (noNeed2update(context, name)) {
            Logger.i("本地女性名字数据已存入DB，跳过该初始化步骤。(数目:" + femaleNameList.size() + ")");
        } else {
            femaleNameList = new ArrayList<>();
            InputStream is = null;
            try {
                is = context.getAssets().open("female.txt");
                // read file
                String[] array = Utils.loadTextFile(is).split("[\\n]");
                FemaleNames femaleNames;
                for (String item : array) {
                    femaleNames = new FemaleNames();
                    femaleNames.setName(item.trim());
                    femaleNameList.add(femaleNames);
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

            // Deleting before saving makes the table hold only this file's names, even when the
            // read failed part way.
            db.deleteAll(FemaleNames.class);
            db.saveList(femaleNameList);
            setUpdated(context, name);
            Logger.d("存入女性名字 数目：" + femaleNameList.size());
        }
    }

}
