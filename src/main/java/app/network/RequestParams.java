/*
 * Per-request options read by ApiClient.request; callers do not set cachePath, which ApiClient
 * fills in when caching is on.
 */
package app.network;

import com.alibaba.fastjson2.JSON;

public class RequestParams {
    public boolean showLoading = true;                      // 是否显示Loading对话框
    public String loadingMessage;                           // Loading对话框提示文字
    public boolean handleLocally = false;                   // 处理非200状态码
    public boolean cacheEnabled = false;                    // 启用本地缓存
    protected String cachePath;                             // 缓存文件路径

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
