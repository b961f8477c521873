package binding;

import org.dom4j.Attribute;
import org.dom4j.Element;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills beans from XML (the MPD manifest) and reads its durations.
 */
public final class Binder {

    private static final Pattern DURATION = Pattern.compile(
            "P(?:(\\d+(?:\\.\\d+)?)Y)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)W)?(?:(\\d+(?:\\.\\d+)?)D)?"
                    + "(?:T(?:(\\d+(?:\\.\\d+)?)H)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?");
    private static final double[] SECONDS = {365 * 86400, 30 * 86400, 7 * 86400, 86400, 3600, 60, 1};

    /**
     * Copies each attribute of the element into the bean's public String field of the same name.
     */
    public static void bindAttributes(Object bean, Element element) {
        for (Attribute attribute : element.attributes()) {
            try {
                Field field = bean.getClass().getField(attribute.getName());
                field.set(bean, attribute.getValue());
            } catch (NoSuchFieldException ignore) {
                // the bean does not keep this attribute
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * An ISO 8601 duration ("PT1H2M3.5S") in whole seconds; 0 when empty or not a duration.
     */
    public static int parseDuration(String duration) {
        if (duration == null) {
            return 0;
        }
        Matcher matcher = DURATION.matcher(duration.trim());
        if (!matcher.matches()) {
            return 0;
        }
        double seconds = 0;
        for (int i = 0; i < SECONDS.length; i++) {
            String value = matcher.group(i + 1);
            if (value != null) {
                seconds += Double.parseDouble(value) * SECONDS[i];
            }
        }
        return (int) seconds;
    }
}
