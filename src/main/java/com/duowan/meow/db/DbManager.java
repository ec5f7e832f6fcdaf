package com.duowan.meow.db;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.duowan.meow.application.AppInitInterface;
import com.duowan.meow.bean.CallRecord;
import com.duowan.meow.user.UserManager;
import com.duowan.meow.utils.Logger;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.SqlBuilder;

public class DbManager implements AppInitInterface {
    private static final String TAG = "RecordMaster_DbManager";
    
    private static volatile DbManager _stance = null;
    private static FinalDb db = null;
    private static Context mContext;
    private static String DB_NAME_DFAULT = "meow.db";
    
    private DbManager() {
    }

    /**
     * The context is stored first because the upgrade callback, which may run from createFinalDb,
     * broadcasts through mContext; the class lock plus null check keeps repeated calls from
     * building a second FinalDb.
     */
    public void createDb(Context context){
        mContext = context;
		synchronized (DbManager.class) {
			if(db == null)
				db = createFinalDb(context);
		}
	}
    
    public static DbManager getInStance() {
        if(_stance == null){
            synchronized (UserManager.class) {
                if(_stance == null) {
                    _stance = new DbManager();
                }
            }
        }
        return _stance;
    }
    public synchronized FinalDb getDb()
    {
        return db;
    }
	
	 //创建一个数据库。这是用在程序初始化时候执行的
    private static FinalDb createFinalDb(Context context){
       // Version 5 is passed to FinalDb; when the stored database has an older version, the
       // listener receives both numbers.
       return FinalDb.create(context,DB_NAME_DFAULT, true, 5, new FinalDb.DbUpdateListener() {
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {            
                updateLocalViewTable(db, oldVersion, newVersion);
            }
        });
    }
    
    
    private static void updateLocalViewTable(SQLiteDatabase db, int oldV,int newV)
    {
        Logger.d(TAG+"oldDb: "+oldV);
        // The rebuild ignores oldV, so every upgrade ends with a fresh, empty CallRecord table,
        // and the completion broadcast is sent only on this upgrade path.
        upDateDb5(db);
        sendDbCompleteBroadCast();
    }
    
    private static void upDateDb5(SQLiteDatabase sdb) {
    	//先删除整个旧表，然后再走创建流程。
    	String dbOldName = "com_duowan_meow_bean_CallRecord";
    	sdb.execSQL("DROP TABLE IF EXISTS "+dbOldName);
    	String createTablesql = SqlBuilder.getCreatTableSQL(CallRecord.class);
    	sdb.execSQL(createTablesql);
    }
    /**
     * Adds clm to dbOldName at most once: no listed columns (absent table) or a case-insensitive
     * name match returns without change. Example: with columns id,name, clm "NAME" does nothing,
     * while clm "age" with isInt true runs ADD COLUMN age int.
     */
    public static void updateTable(SQLiteDatabase db, String dbOldName,String clm, boolean isInt) {
    	String[] cloStrings = getColumnNames(db,dbOldName );
        if(cloStrings == null || cloStrings.length == 0)
        {
            return;/////if the table not exist,return,
        }
        
        for(int i=0 ;i<cloStrings.length;i++)
        {
            if(cloStrings[i].equalsIgnoreCase(clm))        /////if the column had been added, just return.
            {
                Logger.d(TAG+"columns return: " + clm);
                return;
            }
        }
        if(isInt)
        {
            db.execSQL("ALTER TABLE "+ dbOldName+" ADD COLUMN "+ clm + " int");
        }
        else
        {
            db.execSQL("ALTER TABLE "+ dbOldName+" ADD COLUMN "+ clm);
        }

        Logger.d(TAG+"columns: " + clm);
    }
    
    private static String[] getColumnNames(SQLiteDatabase sdb,String tabelName) {


        Cursor c = null;
        String[] columnsNames = null;
        try {
            c = sdb.rawQuery("PRAGMA table_info(" + tabelName + ")", null);
        
            if(c == null)
            {
                return null;
            }
        
            int columnIndex = c.getColumnIndex("name");
            if (-1 != columnIndex) {
                int index = 0;
                columnsNames = new String[c.getCount()];
                for (c.moveToFirst();!c.isAfterLast(); c.moveToNext()) {
                    String cluString = c.getString(columnIndex);
                    Logger.d(TAG+"current clumn: " + cluString);
                    columnsNames[index] = cluString;
                    index++;
                }
            }
            else
            {
                Logger.d(TAG+"-1 == columnIndex: " );
            }

            return columnsNames;
        } catch (Exception e) {
            Logger.d(TAG+"Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return columnsNames;
    }

    @Override
    public void onAppStarted(Application app) {
        createDb(app);
    }

    @Override
    public void onAppStop() {
    }

    private static void sendDbCompleteBroadCast(){
        Intent intent  = new Intent("Broadcast_DBload_Complete");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
