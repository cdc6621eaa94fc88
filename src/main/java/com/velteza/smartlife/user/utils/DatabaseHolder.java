/*
 * Builds one LiteOrm cascade database named "app" when the class loads and returns that same
 * instance from getDbUtil.
 */
package com.velteza.smartlife.user.utils;

import com.velteza.smartlife.user.SmartApplication;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;

public class DatabaseHolder {
    private static DataBaseConfig ormConfig = null;
    private static LiteOrm liteOrm; //数据库操作
    static {
        // Runs once, on first use of the class, so SmartApplication.application must already be
        // set by then.
        ormConfig = new DataBaseConfig(SmartApplication.application, "app", true, 1, null);
        liteOrm = LiteOrm.newCascadeInstance(ormConfig);
    }

    public static LiteOrm getDbUtil() {
        return liteOrm;
    }
}
