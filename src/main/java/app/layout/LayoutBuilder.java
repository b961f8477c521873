package app.layout;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Inflates a layout with the given context as it is and finds its views. Views that name an
 * android:onClick method are remembered, so bind(target) can send their clicks to that public
 * method(View) of the target (a fragment or page) instead of the activity.
 */
public class LayoutBuilder {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    // The packages LayoutInflater tries for a tag without a package.
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

    private final View view;
    private final List<View> clickViews = new ArrayList<>();
    private final List<String> clickMethods = new ArrayList<>();

    public LayoutBuilder(Context context, int layoutRes) {
        LayoutInflater base = LayoutInflater.from(context);
        LayoutInflater inflater = base.cloneInContext(context);
        inflater.setFactory2(new ClickCollector(inflater, base.getFactory2()));
        view = inflater.inflate(layoutRes, null, false);
    }

    public View getView() {
        return view;
    }

    public View findView(int id) {
        return view.findViewById(id);
    }

    public <T> T findView(int id, Class<T> type) {
        return type.cast(view.findViewById(id));
    }

    /**
     * Sends each android:onClick of the layout to target's public method(View) of that name.
     * Names target lacks keep the platform's handling (the activity's method).
     */
    public LayoutBuilder bind(Object target) {
        for (int i = 0; i < clickViews.size(); i++) {
            Method method;
            try {
                method = target.getClass().getMethod(clickMethods.get(i), View.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            clickViews.get(i).setOnClickListener(v -> invoke(method, target, v));
        }
        return this;
    }

    private static void invoke(Method method, Object target, View v) {
        try {
            method.invoke(target, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Could not execute method " + method.getName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Could not execute method " + method.getName(), e.getCause());
        }
    }

    /**
     * Creates the views that carry android:onClick (through the inflater's own factory first, so
     * AppCompat widgets stay AppCompat) and records them; every other tag is left to the inflater.
     */
    private final class ClickCollector implements LayoutInflater.Factory2 {
        private final LayoutInflater inflater;
        private final LayoutInflater.Factory2 next;

        ClickCollector(LayoutInflater inflater, LayoutInflater.Factory2 next) {
            this.inflater = inflater;
            this.next = next;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            String method = attrs.getAttributeValue(ANDROID_NS, "onClick");
            if (method == null) {
                return null;
            }
            View created = next != null ? next.onCreateView(parent, name, context, attrs) : null;
            if (created == null) {
                created = createView(name, context, attrs);
            }
            clickViews.add(created);
            clickMethods.add(method);
            return created;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }

        private View createView(String name, Context context, AttributeSet attrs) {
            try {
                if (name.indexOf('.') >= 0) {
                    return create(name, null, context, attrs);
                }
                for (String prefix : PREFIXES) {
                    try {
                        return create(name, prefix, context, attrs);
                    } catch (ClassNotFoundException ignore) {
                        // try the next package
                    }
                }
                throw new ClassNotFoundException(name);
            } catch (ClassNotFoundException e) {
                throw new InflateException("Error inflating class " + name, e);
            }
        }

        private View create(String name, String prefix, Context context, AttributeSet attrs) throws ClassNotFoundException {
            // Below API 29 the inflater uses the context it inflates with.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return inflater.createView(context, name, prefix, attrs);
            }
            return inflater.createView(name, prefix, attrs);
        }
    }
}
