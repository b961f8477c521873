/*
 * Holds per-site options in t_site_setting, keyed by the indexed site column; the one option here
 * is a flag for blocking new tabs. Lookups create and insert a default row when none exists, so
 * reading the flag for any site also leaves a row for it, which getList will then return.
 */
package com.velvino.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import app.util.DatabaseLock;

import java.util.List;

@Table(name = "t_site_setting")
public final class SiteSetting extends Model {

    @Column(name = "site", index = true)
    public String site;

    /**
     * 是否阻止新建标签页
     */
    @Column(name = "blockOpenTab")
    public int blockOpenTab;

    public static SiteSetting getSiteSetting(String site) {
        SiteSetting siteSetting = DatabaseLock.selectSingle(new Select().from(SiteSetting.class).where("site=?", site));
        if (siteSetting == null) {
            siteSetting = new SiteSetting();
            siteSetting.site = site;
            DatabaseLock.insert(siteSetting);
        }
        return siteSetting;
    }

    public static void setBlockOpenTab(String site, boolean canBlock) {
        SiteSetting siteSetting = getSiteSetting(site);
        // The update writes by id and leaves the fetched object's field unchanged, so only a fresh
        // lookup sees the new value.
        DatabaseLock.update(new Update(SiteSetting.class).set("blockOpenTab=?", canBlock ? 1 : 0).where("id=?", siteSetting.getId()));
    }

    public static boolean canBlockOpenTab(String site) {
        SiteSetting siteSetting = getSiteSetting(site);
        return siteSetting.blockOpenTab == 1;
    }

    public static List<SiteSetting> getList() {
        return DatabaseLock.select(new Select().from(SiteSetting.class).orderBy("site asc"));
    }

    public static void delete(String site) {
        DatabaseLock.delete(new Delete().from(SiteSetting.class).where("site=?", site));
    }
}
