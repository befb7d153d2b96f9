/*
 * Reads and writes java.util.Properties files. Asset files are read through a per-filename cache.
 * A file path goes through read-modify-write helpers: each one loads the whole file, changes it in
 * memory, and stores the whole file back. Every method is synchronized on the class, so these
 * load, change and store steps do not interleave within the process. Failures are logged and
 * turned into default values or a false return instead of exceptions.
 */
package pay.payfunc.paysdk.util;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Properties;

public class LtPropUtil {

    /**
     * Maps an asset filename to its loaded Properties; soft references let the memory be
     * reclaimed, and the file is then loaded again on its next use.
     */
    private static HashMap<String, SoftReference<Properties>> mPropertyMap;

    /**
     * 读取 assets 中 Properties 文件的指定属性（按文件缓存）
     */
    public static synchronized String getPropertyFromAssets(Context context, String key, String defaultvalue, String filename) {
        if (mPropertyMap == null) {
            mPropertyMap = new HashMap<String, SoftReference<Properties>>();
        }
        SoftReference<Properties> properReference = mPropertyMap.get(filename);
        // Loads the file when it was never cached or when its soft reference has been cleared.
        if (properReference == null || properReference.get() == null) {
            try {
                Properties properties = new Properties();
                try (InputStream is = context.getAssets().open(filename)) {
                    properties.load(is);
                }
                properReference = new SoftReference<Properties>(properties);
                mPropertyMap.put(filename, properReference);
            } catch (Exception e) {
                Log.e("Joy_PropertiesUtil", "Exception:" + e.getMessage());
            }
        }

        // A failed load caches nothing, so the default is returned here and the load is tried
        // again on the next call.
        if (properReference == null || properReference.get() == null) {
            return defaultvalue;
        }
        // Trims the value, since Properties.load keeps trailing spaces: "abc " in the file comes
        // back as "abc".
        return properReference.get().getProperty(key, defaultvalue).trim();
    }

    /**
     * 读取 Properties 文件的指定属性
     */
    public static synchronized String getProperty(String key, String defaultValue, String filePath) {
        Properties props = readPropertyFromSdcard(filePath);

        // A missing, unreadable or empty file gives the default.
        if (props == null || props.isEmpty())
            return defaultValue;
        return props.getProperty(key, defaultValue).trim();
    }

    public static synchronized boolean saveProperty(Object key, Object value, String filePath) {
        Properties props = readPropertyFromSdcard(filePath);
        // A missing file starts a new set, so the save creates the file holding only this entry.
        if (props == null) {
            props = new Properties();
        }
        props.put(key, value);
        return savePropertyToSdcard(props, filePath);
    }

    public static synchronized boolean removeProperty(Object key, String filePath) { 
        Properties props = readPropertyFromSdcard(filePath);
        boolean isOK = true;
        // An unreadable or missing file leaves nothing to remove and still reports success.
        if (props == null) {

        } else {
            props.remove(key);
            isOK = savePropertyToSdcard(props, filePath);
        }
        return isOK;
    }

    public static synchronized boolean saveProperty(HashMap<Object, Object> data, String filePath) {
        Properties props = readPropertyFromSdcard(filePath);
        if (props == null) {
            props = new Properties();
        }
        // A null or empty map still rewrites the file and creates it if it was missing.
        if (data != null && !data.isEmpty()) {
            props.putAll(data);
        }
        return savePropertyToSdcard(props, filePath);
    }

    /**
     * Returns null rather than an empty set when the file is missing or cannot be read.
     */
    private static synchronized Properties readPropertyFromSdcard(String filePath) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(filePath)) {
            props.load(in);
            return props;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static synchronized boolean savePropertyToSdcard(Properties props, String filePath) {
        boolean isOK = true;
        // FileOutputStream truncates the file, so the whole set replaces what was there before.
        try (OutputStream fos = new FileOutputStream(filePath)) {
            props.store(fos, "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            isOK = false;
        } catch (IOException e) {
            isOK = false;
            e.printStackTrace();
        }
        return isOK;
    }

    public static synchronized boolean clearProperty(String filePath) { 
        Properties props = readPropertyFromSdcard(filePath);
        if (props == null) {
            props = new Properties();
        }

        // Storing an empty set writes a file with no entries, so isEmptyProperty then returns
        // true.
        if (props == null || props.isEmpty()) {

        } else {
            props.clear();
        }
        return savePropertyToSdcard(props, filePath);
    }

    public static synchronized boolean isEmptyProperty(String filePath) {
        Properties props = readPropertyFromSdcard(filePath);
        // A missing file counts as empty.
        if (props == null || props.isEmpty()) {
            return true;
        }
        return false;
    }
}
