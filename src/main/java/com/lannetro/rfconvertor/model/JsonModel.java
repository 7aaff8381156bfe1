/*
 * JsonModel is the base for the data models. It caches each model's JSON and supplies static
 * helpers for both directions. The JSON getters mostly return a default on absent or bad input,
 * while the require variants throw. The put helpers skip nulls and log failures instead of
 * throwing. The byte helpers read from and append to a shared stream, so every reader must consume
 * exactly what its matching writer appended, in the same order.
 */
package com.lannetro.rfconvertor.model;

import com.lannetro.rfconvertor.codec.MessageFactory;
import com.lannetro.tools.helpers.ByteSerializer.ByteSerializable;
import com.lannetro.tools.helpers.CryptoUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.lannetro.tools.helpers.AppContextHolder.getAppVersion;
import static com.lannetro.tools.helpers.ByteSerializer.readLong;
import static com.lannetro.tools.helpers.ByteSerializer.readLongList;
import static com.lannetro.tools.helpers.ByteSerializer.writeLong;
import static com.lannetro.tools.helpers.log.Diagnostics.formatDouble;
import static com.lannetro.tools.helpers.log.Diagnostics.logException;

public abstract class JsonModel implements Serializable {
    /**
     * The app version is read once, when the class is first loaded.
     */
    protected static final long buildId = getAppVersion();
    /**
     * The cache is transient, so it is not Java-serialized. After deserialization it is null, and
     * getJson rebuilds it.
     */
    private transient JSONObject json;

    protected JsonModel(final JSONObject json) {
        this.json = json;
    }

    /**
     * The first call with no cached object calls buildJson and stores the result. Later calls
     * return that same object. A model built with an input JSONObject returns that input, not a
     * rebuild from its fields.
     */
    public final JSONObject getJson() {
        if (this.json == null) {
            this.json = buildJson();
        }
        return this.json;
    }

    @Override
    public String toString() {
        return getJson().toString();
    }

    @Contract("null, _ -> null")
    public static JSONObject getJsonObject(final JSONObject json, final String key) {
        if (json != null) {
            return json.optJSONObject(key);
        } else {
            return null;
        }
    }

    public static JSONObject optJsonObject(final JSONObject json, final String key) {
        if (json == null) {
            return null;
        } else {
            return json.optJSONObject(key);
        }
    }

    public static long getLong(final JSONObject json, final String key, final long def) {
        if (json != null){
            // The value is parsed from its string form. An absent key parses the default's string,
            // but a present non-numeric value throws NumberFormatException.
            return Long.parseLong(json.optString(key, Long.toString(def)));
        }
        else {
            return def;
        }
    }

    public static long requireLong(final JSONObject json, final String key) throws Exception {
        // This throws if the key is missing or its string does not parse as a long.
        return Long.parseLong(json.getString(key));
    }

    public static double getDouble(final JSONObject json, final String key, final double def) {
        if (json != null) {
            return json.optDouble(key, def);
        } else {
            return def;
        }
    }

    public static boolean getBoolean(final JSONObject json, final String key, final boolean def) {
        if (json != null) {
            return json.optBoolean(key, def);
        } else {
            return def;
        }
    }

    public static String getString(final JSONObject json, final String key, final String def) {
        if (json != null) {
            return json.optString(key, def);
        } else {
            return def;
        }
    }

    public static String requireString(final JSONObject json, final String key) throws Exception {
        if (json != null) {
            // A null json gives null rather than an exception, so callers must handle a null name.
            return json.getString(key);
        } else {
            return null;
        }
    }

    public static ArrayList<Byte> getBytes(final JSONObject json, final String key, final ArrayList<Byte> def) {
        try {
            // Any failure, including a null json, a missing key or bad hex, returns def.
            return CryptoUtils.hexToByteList(json.getString(key));
        }
        catch (final Exception ex){
            return def;
        }
    }

    public static ArrayList<Byte> requireBytes(final JSONObject json, final String key) throws Exception {
         return CryptoUtils.hexToByteList(json.getString(key));
    }

    /**
     * A missing array returns null, not def. def is returned only when reading the array itself
     * fails. Elements are built through MessageFactory.createWithDefault.
     */
    public static <T extends JsonModel> ArrayList<T> getModelList(final JSONObject json, final String key, final Class<T> clazz, final ArrayList<T> def) {
        final JSONArray array;
        final int len;
        final ArrayList<T> list;
        try {
            array = json.optJSONArray(key);
            if (array == null) {
                return null;
            }
            len = array.length();
            list = new ArrayList<>(len);
        }
        catch (final Exception ex) {
            logException(ex);
            return def;
        }
        for (int i = 0; i < len; i++) {
            try {
                list.add(MessageFactory.createWithDefault(array.getJSONObject(i), clazz, null));
            } catch (final Exception ex) {
                // an unreadable element ends the list; the elements read so far are kept
                break;
            }
        }
        return list;
    }

    public static void putDouble(final JSONObject json, final String key, final double value) {
        try {
            json.putOpt(key, formatDouble(value));
        } catch (final Exception ex) {
            logException(ex);
        }
    }

    public static void putLong(final JSONObject json, final String key, final long value) {
        try {
            json.put(key, value);
        } catch (final Exception ex) {
            logException(ex);
        }
    }

    public static void putInt(final JSONObject json, final String key, final int value) {
        try {
            json.put(key, value);
        } catch (final Exception ex) {
            logException(ex);
        }
    }

    /**
     * Null values are skipped, so the key is simply absent from the output.
     */
    public static void putObject(final JSONObject json, final String key, final Object value) {
        if (value != null) {
            try {
                json.putOpt(key, value);
            } catch (final Exception ex) {
                logException(ex);
            }
        }
    }

    /**
     * The stored value is the ordinal, which readEnum, getEnum and getEnumOrDefault use as an
     * index into values().
     */
    public static void putEnum(final JSONObject json, final String key, final Enum<?> value) {
        if (value != null) {
            try {
                json.putOpt(key, value.ordinal());
            } catch (final Exception ex) {
                logException(ex);
            }
        }
    }

    public static void putBoolean(final JSONObject json, final String key, final boolean value) {
        try {
            json.put(key, value);
        } catch (final Exception ex) {
            logException(ex);
        }
    }

    /**
     * Each entry becomes a {key, value} object, the shape getStringMap reads. JsonModel values go
     * in through buildJson, and String values as they are. Entries with any other value type are
     * left out.
     */
    public static void putMap(final JSONObject json, final String key, final HashMap<?, ?> map) {
        if (map != null) {
            try {
                final JSONArray array = new JSONArray();
                for (final Map.Entry entry : map.entrySet()) {
                    if (entry.getValue() instanceof JsonModel) {
                        final JSONObject kv = new JSONObject();
                        putObject(kv, "key", entry.getKey());
                        putObject(kv, "value", ((JsonModel) entry.getValue()).buildJson());
                        array.put(kv);
                    } else if (entry.getValue() instanceof String) {
                        final JSONObject kv = new JSONObject();
                        putObject(kv, "key", entry.getKey());
                        putObject(kv, "value", entry.getValue());
                        array.put(kv);
                    }
                }
                json.putOpt(key, array);
            } catch (final Exception ex) {
                logException(ex);
            }
        }
    }

    /**
     * JsonModel elements use their cached getJson. A nested collection becomes one inner array,
     * and any other element is put as it is.
     */
    public static void putCollection(final JSONObject json, final String key, final Collection<?> collection) {
        if (collection != null) {
            try {
                final JSONArray array = new JSONArray();
                for (final Object obj : collection) {
                    if (obj instanceof JsonModel) {
                        array.put(((JsonModel) obj).getJson());
                    } else if (obj instanceof Collection) {
                        final JSONArray embArr = new JSONArray();
                        for(final Object l : (Collection)obj) {
                            embArr.put(l);
                        }
                        array.put(embArr);
                    } else {
                        array.put(obj);
                    }
                }
                json.putOpt(key, array);
            } catch (final Exception ex) {
                logException(ex);
            }
        }
    }

    public static void putModel(final JSONObject json, final String key, final JsonModel model) {
        if (model != null) {
            try {
                json.putOpt(key, model.getJson());
            } catch (final Exception ex) {
                logException(ex);
            }
        }
    }

    /**
     * Only the low 8 bits of each long are kept. For example, 300 becomes 44.
     */
    public static ArrayList<Byte> toByteList(final ArrayList<Long> longArr) {
        final int len = longArr.size();
        final ArrayList<Byte> ret = new ArrayList<>(len);
        for(int i = 0; i < len; i++) {
            ret.add(longArr.get(i).byteValue());
        }
        return ret;
    }

    public static byte[] toByteArray(final ArrayList<Long> longArr) {
        final int len = longArr.size();
        byte[] ret = new byte[len];
        for(int i = 0; i < len; i++) {
            ret[i] =  longArr.get(i).byteValue();
        }
        return ret;
    }

    /**
     * One byte is taken as the constant's index. For example, 2 selects the third constant, and an
     * index past the end throws ArrayIndexOutOfBoundsException.
     */
    public static <T extends Enum> T readEnum (final Iterator<Byte> data, final Class<T> clazz) throws Exception{
        final int s = (int)readLong(data, 1);
        final Method valuesMethod = clazz.getMethod("values");
        final T[] values = (T[])valuesMethod.invoke(null);
        return values[s];
    }

    public static <T extends Enum> T getEnum(final JSONObject json, final String key, final Class<T> clazz) throws Exception {
        final int s = (int)requireLong(json, key);
        final Method valuesMethod = clazz.getMethod("values");
        final T[] values = (T[])valuesMethod.invoke(null);
        return values[s];
    }

    /**
     * Any failure, such as a missing key, bad text or an index out of range, is logged and def is
     * returned.
     */
    public static <T extends Enum> T getEnumOrDefault(final JSONObject json, final String key, final Class<T> clazz, final T def) {
        try {
            final int s = (int) requireLong(json, key);
            final Method valuesMethod = clazz.getMethod("values");
            final T[] values = (T[]) valuesMethod.invoke(null);
            return values[s];
        }
        catch (final Exception ex){
            logException(ex);
            return def;
        }
    }

    public static String readString(final Iterator<Byte> data) throws Exception{
        // The bytes come from readLongList at width 1, then each is narrowed to a byte and decoded
        // as UTF-8.
        final ArrayList<Long> bytes = readLongList(data, 1);
        return new String(toByteArray(bytes), "UTF-8");
    }

    public static ArrayList<Byte> readBytes(final Iterator<Byte> data) throws Exception{
        final ArrayList<Long> bytes = readLongList(data, 1);
        return CryptoUtils.toByteList(toByteArray(bytes));
    }

    /**
     * A 2-byte count comes first. Then each element is built by the class's public constructor
     * taking an Iterator. That constructor must consume exactly its own bytes so the next element
     * starts in the right place.
     */
    public static <T extends JsonModel> ArrayList<T> readModelList(final Iterator<Byte> data, final Class<T> clazz) throws Exception {
        final int s = (int)readLong(data, 2);
        final ArrayList<T> list = new ArrayList<>();
        for(int i = 0; i < s; i++) {
            list.add(clazz.getConstructor(Iterator.class).newInstance(data));
        }
        return list;
    }

    /**
     * Layout is a 2-byte count, then a 1-byte key and a KeyBlock per entry, as written by
     * writeMap. A repeated key keeps the last block.
     */
    public static HashMap<Byte, KeyBlock> readModelMap(final Iterator<Byte> data) throws Exception {
        final int s = (int)readLong(data, 2);
        final HashMap<Byte, KeyBlock> map = new HashMap<>();
        for(int i = 0; i < s; i++) {
            map.put((byte)readLong(data, 1), new KeyBlock(data));
        }
        return map;
    }

    /**
     * Any failure, including one bad entry, discards the partial map and returns def. The cast to
     * K is unchecked, so a key's runtime type is whatever the JSON value holds.
     */
    public static <K extends Comparable> HashMap<K, String> getStringMap(final JSONObject json, final String key, final HashMap<K, String> def) {
        try {
            final JSONArray array = json.getJSONArray(key);
            final HashMap<K, String> map = new HashMap<>();
            final int len = array.length();
            for(int i = 0; i < len; i++) {
                final JSONObject kv = array.getJSONObject(i);
                map.put((K)kv.get("key"), kv.getString("value"));
            }
            return map;
        }
        catch (final Exception ex){
            return def;
        }
    }


    public static <V extends JsonModel> HashMap<Byte, V> getModelMap(final JSONObject json, final String key, final HashMap<Byte, V> def, final Class<V> clazz) throws Exception {
        final JSONArray array = json.getJSONArray(key);
        final HashMap<Byte, V> map = new HashMap<>();
        final int len = array.length();
        for(int i = 0; i < len; i++) {
            final JSONObject kv = array.getJSONObject(i);
            // A missing key becomes 0, and only its low 8 bits are kept.
            final Byte k = (byte)JsonModel.getLong(kv, "key", 0);
            final V v = MessageFactory.createWithDefault(kv.getJSONObject("value"), clazz, null);
            if (v == null)
                throw new Exception("fail to parse key value pair");
            map.put(k, v);
        }
        return map;
    }

    /**
     * Each entry needs a key holding an enum ordinal and a value holding hex bytes. The first bad
     * entry throws.
     */
    public static <K extends Enum> HashMap<K, ArrayList<Byte>> getBytesMap(final JSONObject json, final String key, final HashMap<K, ArrayList<Byte>> def, final Class<K> clazz) throws Exception {
        final JSONArray array = json.getJSONArray(key);
        final HashMap<K, ArrayList<Byte>> map = new HashMap<>();
        final int len = array.length();
        for(int i = 0; i < len; i++) {
            final JSONObject kv = array.getJSONObject(i);
            map.put(JsonModel.getEnum(kv, "key", clazz), JsonModel.requireBytes(kv, "value"));
        }
        return map;
    }

    /**
     * Appends a 2-byte length, then one write per UTF-8 byte. For
     * example, "hé" gives length 3 and then 3 byte writes. Every Java platform supports UTF-8, so
     * the empty fallback does not normally run.
     */
    public static int writeString(final ArrayList<Byte> writeTo, final String str){
        byte[] strBytes;
        try {
            strBytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logException(e);
            strBytes = new byte[0];
        }
        int size = 0;
        size += writeLong(strBytes.length, 2, writeTo);
        for(final byte b : strBytes) {
            size += writeLong(b, 1, writeTo);
        }
        return size;
    }

    /**
     * Keys are sorted before writing, so the output is the same whatever the HashMap's iteration
     * order. Byte sorts signed, so a key of -1 comes before 0.
     */
    public static <T extends ByteSerializable> int writeMap(final ArrayList<Byte> writeTo, final HashMap<Byte, T> map) {
        int size = 0;
        size += writeLong(map.size(), 2, writeTo);
        final ArrayList<Byte> keys = new ArrayList<>();
        for (final Byte k : map.keySet()) {
            keys.add(k);
        }
        Collections.sort(keys);
        for(Byte k : keys) {
            size += writeLong(k, 1, writeTo);
            size += map.get(k).writeTo(writeTo);
        }
        return size;
    }

    /**
     * A 2-byte count comes first, then each element in the collection's iteration order.
     */
    public static <T extends ByteSerializable> int writeCollection(final ArrayList<Byte> writeTo, final Collection<T> collection) {
        int size = 0;
        size += writeLong(collection.size(), 2, writeTo);
        for(T t : collection) {
            size += t.writeTo(writeTo);
        }
        return size;
    }

    /**
     * A missing key or any non-long element is logged and returns def.
     */
    public static ArrayList<Long> getLongList(final JSONObject json, final String key, final ArrayList<Long> def) {
        try {
            final JSONArray array = json.getJSONArray(key);
            final int len = array.length();
            final ArrayList<Long> list = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                list.add(array.getLong(i));
            }
            return list;
        }
        catch (final Exception ex) {
            logException(ex);
            return def;
        }
    }

    /**
     * A 2-byte entry count comes first. Each key and then its value follows in the same
     * length-prefixed UTF-8 form as writeString. Entry order follows HashMap iteration.
     */
    public static int writeStringMap(final ArrayList<Byte> writeTo, final HashMap<String, String> map) {
        int size = 0;
        size += writeLong(map.size(), 2, writeTo);
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            final String k = entry.getKey();
            final String v = entry.getValue();
            byte[] kBytes, vBytes;
            try {
                kBytes = k.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logException(e);
                kBytes = new byte[0];
            }
            size += writeLong(kBytes.length, 2, writeTo);
            for(final byte b : kBytes) {
                size += writeLong(b, 1, writeTo);
            }
            try {
                vBytes = v.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logException(e);
                vBytes = new byte[0];
            }
            size += writeLong(vBytes.length, 2, writeTo);
            for(final byte b : vBytes) {
                size += writeLong(b, 1, writeTo);
            }
        }
        return size;
    }

    /**
     * Keys and values are read in pairs through readString. A repeated key keeps the last value.
     */
    public static HashMap<String, String> readStringMap(final Iterator<Byte> data) throws Exception {
        final int s = (int)readLong(data, 2);
        final HashMap<String, String> map = new HashMap<>();
        for(int i = 0; i < s; i++) {
            final String k = readString(data);
            final String v = readString(data);
            map.put(k, v);
        }
        return map;
    }

    /**
     * Subclasses build a JSONObject from their fields. getJson calls this at most once per
     * instance and caches the result.
     */
    protected abstract JSONObject buildJson();
}
