// Stand-in for LiteOrm's DataBaseConfig (no registry serves LiteOrm): which SQLite database to open.
package com.litesuits.orm.db;

import android.content.Context;

public class DataBaseConfig {
    public Context context;
    public String dbName;
    public boolean debugged;
    public int dbVersion;

    /** onUpdateListener: not used (the tables are made and kept by LiteOrm itself). */
    public DataBaseConfig(Context context, String dbName, boolean debugged, int dbVersion, Object onUpdateListener) {
        this.context = context;
        this.dbName = dbName;
        this.debugged = debugged;
        this.dbVersion = dbVersion;
    }
}
