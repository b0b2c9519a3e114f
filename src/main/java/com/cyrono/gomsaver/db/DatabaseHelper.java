/*
 * Creates and versions the GOMSaverDB SQLite file that holds the single EncodedData table, whose
 * name and column constants DataProvider and MediaDatabase share. A version change in either
 * direction drops the table and rebuilds it empty, so stored rows do not survive a version change.
 */
package com.cyrono.gomsaver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 *
 * Description: android data helper.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper{

    private static final String DATABASE_NAME = "GOMSaverDB";
    /**
     * Changing this value triggers onUpgrade or onDowngrade, and both discard every row.
     */
    private static final int DATABASE_VERSION = 1;

    /*
     * 테이블 및 컬럼명 선언
     * */
    public static final String T_ENCODED_DATA_LIST= "EncodedData";
    /**
     * Reusing BaseColumns._ID gives the key column the _id name that Android cursor adapters
     * expect.
     */
    public static final String F_ID= BaseColumns._ID;
    public static final String F_MEDIA_ID= "MediaId";
    public static final String F_SRC_DATA = "SrcData";
    public static final String F_DES_DATA = "DesData";
    public static final String F_DATE = "Date";
    public static final String F_SRC_SIZE = "SrcSize";
    public static final String F_DES_SIZE = "DesSize";

    /*
     * 테이블 생성 쿼리
     * PRIMARY KEY :  AUTOINCREMENT 를 사용하기 위해서 "INTEGER"  // sqlite 의 Integer 데이터 타입은 long 을 지원
     * */
    private static final String T_ENCODED_DATA_LIST_CREATE = "CREATE TABLE IF NOT EXISTS " + T_ENCODED_DATA_LIST
            + " (" + F_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + F_MEDIA_ID + " INTEGER,"
            + F_SRC_DATA + " TEXT,"
            + F_DES_DATA + " TEXT,"
            + F_DATE + " TEXT,"
            + F_SRC_SIZE + " INTEGER,"
            + F_DES_SIZE + "  INTEGER"
            + ")";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps this statement from failing when the table is already present.
        db.execSQL(T_ENCODED_DATA_LIST_CREATE);
    }

    private void dropTable(SQLiteDatabase db) {
        String dropQuery = "DROP TABLE IF EXISTS " + T_ENCODED_DATA_LIST;
        db.execSQL(dropQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
        // The table is dropped and recreated rather than migrated, so all rows are lost.
        dropTable(db);
        onCreate(db);
    }

    //다운그레이드 시 테이블 존재 여부와 상관없이 테이블 제거
    @Override
    public void onDowngrade(SQLiteDatabase db,int oldVersion,int newVersion){
        dropTable(db);
        onCreate(db);
    }

}
