/*
 * Fills the MaleNames table from the male.txt asset and gives users male names through
 * MaleNameProperty, passing the uid so the name is kept on that user's Personal row. The asset is
 * reloaded only when noNeed2update reports the class name as not yet loaded, after which
 * setUpdated records it.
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
 * 负责保存本地的男性名字到DB。
 */
public class MaleNameFactory extends PropertyFactory {

    @Override
    public String getProperty(String uid) {
        Property property = new MaleNameProperty();
        property.setYyuid(uid);
        return property.getValue();
    }

    @Override
    public void initDB(Context context) {
        String name = MaleNames.class.toString();
        FinalDb db = DbManager.getInStance().getDb();
        // Read only for the count in the skip log.
        List<MaleNames> maleNameList = db.findAll(MaleNames.class);

        if (noNeed2update(context, name)) {
            Logger.i("本地男性名字数据已存入DB，跳过该初始化步骤。(数目:" + maleNameList.size() + ")");
        } else {
            maleNameList = new ArrayList<>();
            InputStream is = null;
            try {
                is = context.getAssets().open("male.txt");
                // read file
                String[] array = Utils.loadTextFile(is).split("[\\n]");
                MaleNames maleNames;
                for (String item : array) {
                    maleNames = new MaleNames();
                    maleNames.setName(item.trim());
                    maleNameList.add(maleNames);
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

            // Old rows go first so a reload replaces them rather than duplicating them. This runs
            // even after a caught exception, with whatever was read.
            db.deleteAll(MaleNames.class);
            db.saveList(maleNameList);
            setUpdated(context, name);
            Logger.d("存入男性名字 数目：" + maleNameList.size());
        }
    }

}
