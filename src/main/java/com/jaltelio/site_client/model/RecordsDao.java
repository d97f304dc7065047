/*
 * Stores typed text entries in the records table through RecordSQLiteOpenHelper and reads them
 * back per type. addRecords first calls isHasRecord, which deletes any row with the same type and
 * content, then inserts a new row. Repeating an entry therefore leaves one copy with a fresh _id.
 * Every method opens the database itself and closes it before returning.
 */
package com.jaltelio.site_client.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class RecordsDao {
    RecordSQLiteOpenHelper recordHelper;
    /**
     * Reassigned by each method; it holds no open connection between calls.
     */
    SQLiteDatabase recordsDb;

    public RecordsDao(Context context){
        recordHelper = new RecordSQLiteOpenHelper(context);
    }

    //添加记录。同类型同内容的旧记录会先被删除
    public void addRecords(int type, String content){
       // The call is kept for its delete; because its result is false, the insert below always
       // runs.
       if(isHasRecord(type,content)){
           return;
       }
       recordsDb = recordHelper.getReadableDatabase();
       ContentValues values = new ContentValues();
       values.put("type", type);
       values.put("content", content);
       recordsDb.insert("records", null, values);
       recordsDb.close();
    }

    //删除已存在的相同记录，始终返回false
    public boolean isHasRecord(int type, String content){
        recordsDb = recordHelper.getReadableDatabase();
        // Reads the whole table and compares rows in Java, since no selection is passed.
        Cursor cursor = recordsDb.query("records", null, null, null, null,
                null, null);
        while (cursor.moveToNext()) {
            String contentName= cursor.getString(cursor.getColumnIndexOrThrow("content"));
            int nType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            if(content.equals(contentName)&& type==nType){
                // The delete removes every row with this content and type, so one pass is enough
                // and the scan stops.
                recordsDb.delete("records", "content=? and type=?", new String[] {content, String.valueOf(type) });
                break;

            }
        }
        recordsDb.close();
        cursor.close();
        return false;
    }

    //查询内容
    public ArrayList<String> getRecordsListByType(int type){

        ArrayList<String> recordList = new ArrayList<>();

        recordsDb = recordHelper.getReadableDatabase();
        Cursor cursor = recordsDb.query("records", null, null, null, null,
                null, null);
        while (cursor.moveToNext()) {
            int queryType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            String queryContent = cursor.getString(cursor
                    .getColumnIndexOrThrow("content"));
            if(type==queryType){
                recordList.add(queryContent);
            }
        }
        recordsDb.close();
        cursor.close();
        return recordList;
    }
    //删除所有
    public void  deleteAllRecords(){
        recordsDb = recordHelper.getWritableDatabase();
        String sql = "delete from records";
        recordsDb.execSQL(sql);
        recordsDb.close();
    }

}
