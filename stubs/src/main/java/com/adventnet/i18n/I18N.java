// Stand-in for the host framework's messages: looked up in the properties bundle
// framework-messages.properties and in the module's own osd-messages.properties on the class path.
// A key that both bundles lack answers the key itself followed by its arguments ("key arg1 arg2").
package com.adventnet.i18n;

import com.me.devicemanagement.framework.server.exception.SyMException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class I18N {
    private static Logger logger = Logger.getLogger(I18N.class.getName());
    private static final String[] BUNDLES = {"framework-messages.properties", "osd-messages.properties"};
    private static Properties messages = null;

    private static synchronized Properties messages() {
        if (messages == null) {
            Properties loaded = new Properties();
            for (String bundle : BUNDLES) {
                try (InputStream in = I18N.class.getClassLoader().getResourceAsStream(bundle)) {
                    if (in != null) {
                        loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Cannot read the message bundle " + bundle, e);
                }
            }
            messages = loaded;
        }
        return messages;
    }

    public static String getMsg(String key) {
        return format(key, new Object[0]);
    }

    /** The arguments are an Object[] or a single argument. */
    public static String getMsg(String key, Object args) throws SyMException {
        return format(key, args instanceof Object[] ? (Object[]) args : new Object[]{args});
    }

    private static String format(String key, Object[] args) {
        String pattern = key == null ? null : messages().getProperty(key);
        if (pattern != null) {
            return MessageFormat.format(pattern, args);
        }
        StringBuilder text = new StringBuilder(String.valueOf(key));
        for (Object arg : args) {
            text.append(' ').append(arg);
        }
        return text.toString();
    }
}
