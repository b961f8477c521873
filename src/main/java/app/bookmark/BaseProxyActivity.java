package app.bookmark;

import app.layout.LayoutBuilder;

import com.valretro.common.proxy.ActivityLauncher;

/**
 * Page base of the browser-side screens: keeps the content layout's builder in views.
 */
public abstract class BaseProxyActivity extends ActivityLauncher {

    protected LayoutBuilder views;

    @Override
    public void setContentLayout(int layoutRes) {
        views = new LayoutBuilder(getActivity(), layoutRes).bind(this);
        getActivity().setContentView(views.getView());
    }

    public String getStringRes(int stringRes) {
        return getContext().getString(stringRes);
    }
}
