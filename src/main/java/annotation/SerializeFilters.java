package annotation;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.filter.PropertyPreFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes fastjson2 honour SerializeOption(serialize = false): for each class, the marked fields and
 * getters are left out of the JSON it writes, so back-references such as Period.mpd do not recurse.
 */
public final class SerializeFilters {

    public static synchronized void register(Class<?>... types) {
        for (Class<?> type : types) {
            final Set<String> skipped = new HashSet<>();
            for (Field field : type.getFields()) {
                SerializeOption option = field.getAnnotation(SerializeOption.class);
                if (option != null && !option.serialize()) {
                    skipped.add(field.getName());
                }
            }
            for (Method method : type.getMethods()) {
                SerializeOption option = method.getAnnotation(SerializeOption.class);
                if (option != null && !option.serialize()) {
                    skipped.add(propertyName(method.getName()));
                }
            }
            if (!skipped.isEmpty()) {
                JSON.register(type, (PropertyPreFilter) (writer, source, name) ->
                        source == null || source.getClass() != type || !skipped.contains(name));
            }
        }
    }

    // getDurationSecond -> durationSecond, isLive -> live, as fastjson2 names getter properties.
    private static String propertyName(String methodName) {
        String name = methodName;
        if (name.startsWith("get") && name.length() > 3) {
            name = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2) {
            name = name.substring(2);
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
