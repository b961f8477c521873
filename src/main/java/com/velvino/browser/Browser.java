/*
 * Hosts a set of full-size Tab views stacked in one FrameLayout and keeps at most one of them
 * visible, chosen by the id in currTabId. Adding, removing, closing, hiding and picking a tab from
 * the list dialog all end in setCurrTab. setCurrTab shows the matching tab, hides and pauses the
 * rest, refreshes the shown tab's counter and reports the selection to the TabListener.
 * setContainers has to be called before addTab, removeTab or setCurrTab, because those call
 * tabListener without a null check.
 */
package com.velvino.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson2.JSONObject;
import com.valretro.juicer.view.JListView;

import app.resource.ResLayout;
import app.resource.ResDefault;
import app.resource.ResId;
import app.util.DialogUtils;

import java.util.LinkedList;
import java.util.List;

public final class Browser extends FrameLayout {
    /**
     * Handed to every tab's webview through getFullscreenContainer, so fullscreen video from any
     * tab is placed in this one view.
     */
    private FrameLayout fullscreenContainer;
    /**
     * Id of the shown tab, or null when every tab is hidden or none exist.
     */
    private String currTabId;
    private TabListener tabListener;
    /**
     * Kept in insertion order, which fixes the order of the tab list dialog and which neighbour is
     * chosen when the current tab is closed.
     */
    protected final List<Tab> tabs = new LinkedList<>();

    public Browser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 添加 tab，返回该 tab
     */
    public Tab addTab(boolean isBackground) {
        Tab tab = new Tab(this);
        // The new tab starts hidden so it does not cover the current tab; setCurrTab shows it
        // later if it is opened in the foreground.
        tab.hideTab();
        addView(tab, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tabs.add(tab);
        // The listener hears about the tab before any selection change, so onTabAdded always comes
        // before onTabSelected for a foreground tab.
        tabListener.onTabAdded(tab);

        if (isBackground) {
            // no tab may be current (the tabs hidden): the new one then stays hidden too
            Tab currTab = getCurrTab();
            if (currTab != null) {
                // Only the shown tab's counter is visible, so it alone is refreshed with the new
                // count.
                currTab.setTabCount(tabs.size());
            }
        } else {
            setCurrTab(tab.getTabId());
        }

        return tab;
    }

    /**
     * 关闭所有 tab
     */
    public void closeAllTabs() {
        // Each webview is destroyed before the list is cleared; onTabRemoved is not sent for these
        // tabs.
        for (Tab tab : tabs) {
            tab.destroyTab();
        }
        tabs.clear();
        // With the list now empty, setCurrTab takes its empty branch and reports a null selection.
        setCurrTab(null);
    }

    /**
     * 关闭 tab
     */
    public void removeTab(String tabId) {
        Tab closedTab = null;
        // Ends as the closed tab's position; if no id matches it equals the list size.
        int closedTabIndex = 0;
        for (Tab tab : tabs) {
            if (tab.getTabId().equals(tabId)) {
                closedTab = tab;
                closedTab.destroyTab();
                // The loop breaks right after removing, so the iterator is never advanced over the
                // modified list.
                tabs.remove(closedTab);
                break;
            }
            closedTabIndex++;
        }
        if (closedTab != null) {
            tabListener.onTabRemoved(closedTab);
        }

        // By default the same id is selected again, which leaves the choice unchanged but
        // refreshes the counter with the smaller count.
        String currTabIdNext = this.currTabId;
        if (!tabs.isEmpty()) {
            if (!tabId.equals(currTabIdNext)) {
                // 关闭的不是当前的 tab 不用切换
            } else {
                // 关闭的是当前的 tab，切换到关闭的前一个，或者后一个
                if (tabs.size() == closedTabIndex) {
                    // 关闭的是最后一个 tab
                    setCurrTab(tabs.get(tabs.size() - 1).getTabId());// 切换到前一个
                }
                // Example: tabs A,B,C with B current; closing B gives index 1 and remaining A,C,
                // so C (now at index 1) becomes current. Closing C gives index 2 equal to size 2,
                // so B is selected just above and the method returns here.
                if (tabs.size() > closedTabIndex) {
                    currTabIdNext = tabs.get(closedTabIndex).getTabId();// 切换到后一个
                } else {
                    return;
                }
            }
        } else {
            // No tabs left, so nothing can be current.
            currTabIdNext = null;
        }

        setCurrTab(currTabIdNext);
    }

    /**
     * 显示 tab 列表
     */
    public void showTabList() {
        // No dialog is shown when there are no tabs.
        if (tabs.isEmpty()) return;

        // The view's context must be an Activity for the dialog to be created.
        Dialog dialog = DialogUtils.createDialog((Activity) getContext(), ResLayout.dialog_tab_list);
        View root = dialog.getWindow().getDecorView().getRootView();
        JListView listView = root.findViewById(ResId.tab_list);
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View itemView, JSONObject itemData, int position) {
                setCurrTab(itemData.getString("tabId"));
                DialogUtils.dismiss(dialog);
            }

            @Override
            public void onItemRemove(View itemView, JSONObject itemData, int position) {
                // The row is dropped from the adapter first so the list updates at once, then the
                // tab itself is closed.
                listView.getAdapter().getData().remove(position);
                listView.getAdapter().notifyDataSetChanged();
                removeTab(itemData.getString("tabId"));

                // Closing the last tab from the list leaves nothing to show, so the dialog is
                // dismissed.
                if (tabs.isEmpty()) {
                    DialogUtils.dismiss(dialog);
                }
            }
        });
        for (Tab tab : tabs) {
            JSONObject item = new JSONObject();
            item.put("tabId", tab.getTabId());
            // Tabs without a favicon fall back to the default icon resource.
            item.put("icon", tab.getWebview().getFavicon() == null ? ResDefault.default_favicon : tab.getWebview().getFavicon());
            item.put("title", tab.getTitle());
            // Marks the row of the tab that is currently shown.
            item.put("isCurrent", tab.getTabId().equals(currTabId));
            listView.addItem(item, ResLayout.item_tab, false);
        }
        // The adapter is notified once after all rows have been added.
        listView.getAdapter().notifyDataSetChanged();

        root.findViewById(ResId.close).setOnClickListener(v -> dismissDialog(dialog, v));
        root.findViewById(ResId.close_all).setOnClickListener(v -> dismissDialogAndCloseTabs(dialog, v));
        DialogUtils.show(dialog);
    }

    private static void dismissDialog(Dialog dialog, View v) {
        DialogUtils.dismiss(dialog);
    }

    private void dismissDialogAndCloseTabs(Dialog dialog, View v) {
        DialogUtils.dismiss(dialog);
        closeAllTabs();
    }

    /**
     * 隐藏所有 tab
     */
    public void hideAllTabs() {
        // Tabs are only hidden and paused, not destroyed, so they can be shown again through
        // setCurrTab.
        for (Tab tab : tabs) {
            tab.hideTab();
        }
        setCurrTab(null);
    }

    /**
     * 设置容器
     */
    public void setContainers(FrameLayout fullscreenContainer, TabListener tabListener) {
        this.fullscreenContainer = fullscreenContainer;
        this.tabListener = tabListener;
    }

    /**
     * 返回当前 tab
     */
    public Tab getCurrTab() {
        // Linear search by id; returns null when currTabId is null or names no tab in the list.
        for (Tab tab : tabs) {
            if (tab.getTabId().equals(currTabId)) {
                return tab;
            }
        }
        return null;
    }

    /**
     * 全屏容器，用于 webview 触发全屏事件时添加全屏 video
     */
    protected FrameLayout getFullscreenContainer() {
        return fullscreenContainer;
    }

    /**
     * 获取 tab 列表
     */
    public List<Tab> getTabList() {
        // Returns the backing list itself, not a copy, so changes made by callers alter this
        // browser's tabs.
        return tabs;
    }

    /**
     * 暂停所有标签
     */
    public void pauseAllTabs() {
        for (Tab tab : tabs) {
            tab.pause();
        }
    }

    /**
     * resume 当前标签
     */
    public void resumeCurrentTab() {
        // Only the shown tab is resumed; hidden tabs stay paused.
        Tab tab = getCurrTab();
        if (tab != null) {
            tab.resume();
        }
    }

    /**
     * 设置当前 tab
     */
    public void setCurrTab(String tabId) {
        // An empty list forces a null selection, whatever id was passed.
        if (tabs.isEmpty()) {
            tabId = null;
        } else {
            // A null or unknown id matches nothing, so every tab is hidden.
            for (Tab tab : tabs) {
                if (tab.getTabId().equals(tabId)) {
                    tab.showTab();
                } else {
                    tab.hideTab();
                }
            }
        }

        currTabId = tabId;
        // The tab is looked up again so that an id with no tab gives null here.
        Tab currTab = getCurrTab();
        if (currTab != null) {
            currTab.setTabCount(tabs.size());
        }
        // Called on every selection, including null when no tab is shown.
        tabListener.onTabSelected(currTab);
    }

    /**
     * Receives tab lifecycle events; the owner passes it in through setContainers.
     */
    public interface TabListener {
        void onTabAdded(Tab tab);

        void onTabRemoved(Tab tab);

        void onTabSelected(Tab tab);
    }
}
