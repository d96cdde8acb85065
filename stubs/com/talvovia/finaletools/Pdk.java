/*
 * Stand-in for the host's bridge (Pdk). The notation program that loads this plug-in is not available, so this
 * class holds one open document in memory and does for the plug-in's code what the host does: it keeps the
 * document's records and answers the host functions the code calls. It is not the host and does no layout.
 *
 * The host fills a record's private fields by name; so does this class: it copies the instance fields declared
 * below the record's base class both ways by reflection (fields typed Pdk or Version are skipped, arrays are copied
 * by content, nested record parts field by field).
 *
 * The document file is plain UTF-8 text, one item a line: "version NAME", "staff INST" for each staff in score
 * order, then one line a record: kind, tag name, keys, then name=value pairs (strings URL-encoded, arrays
 * comma-separated).
 */
package com.talvovia.finaletools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.Preferences;

public class Pdk
{
    private static final String UTF8 = "UTF-8";

    // The kinds of records, each with its base class (whose subclasses' fields are the data) and its key fields.
    private static final Kind OTHER = new Kind("other", Other.class, "cmper", "inci");
    private static final Kind DETAIL = new Kind("detail", EntryDetail.class, "entnum", "inci");
    private static final Kind BASELINE = new Kind("baseline", Baseline.class, "cmper1", "cmper2", "inci");
    private static final Kind[] KINDS = { OTHER, DETAIL, BASELINE };

    private static final Comparator<List<Integer>> KEY_ORDER = new Comparator<List<Integer>>()
    {
        public int compare(List<Integer> a, List<Integer> b)
        {
            for (int i = 0; i < Math.min(a.size(), b.size()); i++)
                if (!a.get(i).equals(b.get(i)))
                    return a.get(i) < b.get(i) ? -1 : 1;
            return a.size() - b.size();
        }
    };

    private Version version;
    // the staves (instrument numbers) in score order: slot 1 first
    private final List<Short> staves = new ArrayList<Short>();
    // kind and tag name -> keys -> field values
    private final Map<String, TreeMap<List<Integer>, Map<String, String>>> records =
        new TreeMap<String, TreeMap<List<Integer>, Map<String, String>>>();


    public Pdk(Version pversion)
    // A new, empty document of the given version.
    {
        version = pversion;
    }


    public Version getVersion()
    {
        return version;
    }


    public Preferences getPreferences()
    {
        return Preferences.userNodeForPackage(Pdk.class);
    }


    public boolean isFullVersion()
    // The host's edition check. This stand-in is no edition of the host, so it never answers true.
    {
        return false;
    }


    static short hiOneByte(short value)
    {
        return (short) ((value >> 8) & 0xFF);
    }


    static boolean almostEquals(double a, double b)
    {
        return Math.abs(a - b) < 1e-6;
    }


    // ---- the staff order

    short instToSlot(short inst)
    // the slot of a staff in score order (from 1), or 0 when there is no such staff
    {
        return (short) (staves.indexOf(inst) + 1);
    }


    short slotToInst(short slot)
    // the staff in a slot, or 0 when there is no such slot
    {
        return slot >= 1 && slot <= staves.size() ? staves.get(slot - 1) : 0;
    }


    short addStaff()
    // adds a staff below the others and answers its instrument number
    {
        short inst = 1;
        for (short staff : staves)
            inst = (short) Math.max(inst, staff + 1);
        staves.add(inst);
        return inst;
    }


    // ---- others, entry details and baselines

    boolean createOther(Other other, short cmper, short inci)
    {
        return create(OTHER, other, cmper, inci);
    }


    boolean loadOther(Other other, short cmper, short inci, int direction)
    {
        return load(OTHER, other, direction, cmper, inci);
    }


    boolean saveOther(Other other)
    {
        return save(OTHER, other);
    }


    boolean deleteOther(Other other)
    {
        return delete(OTHER, other);
    }


    boolean createDetail(EntryDetail detail, int entnum, short inci)
    {
        return create(DETAIL, detail, entnum, inci);
    }


    boolean loadDetail(EntryDetail detail, int entnum, short inci, int direction)
    {
        return load(DETAIL, detail, direction, entnum, inci);
    }


    boolean saveDetail(EntryDetail detail)
    {
        return save(DETAIL, detail);
    }


    boolean deleteDetail(EntryDetail detail)
    {
        return delete(DETAIL, detail);
    }


    boolean createBaseline(Baseline baseline, short cmper1, short cmper2, short inci)
    {
        return create(BASELINE, baseline, cmper1, cmper2, inci);
    }


    boolean loadBaseline(Baseline baseline, short cmper1, short cmper2, short inci, int direction)
    {
        return load(BASELINE, baseline, direction, cmper1, cmper2, inci);
    }


    boolean saveBaseline(Baseline baseline)
    {
        return save(BASELINE, baseline);
    }


    boolean deleteBaseline(Baseline baseline)
    {
        return delete(BASELINE, baseline);
    }


    // ---- the record store

    private boolean create(Kind kind, Object record, int... keys)
    // A key of -1 takes the next free one (cmpers from 1, incis from 0); keys after it that are -1 too become 0.
    {
        TreeMap<List<Integer>, Map<String, String>> table = table(kind, record);
        boolean allocated = false;
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] != -1)
                continue;
            keys[i] = allocated ? 0 : nextFree(table, keys, i);
            allocated = true;
        }
        List<Integer> key = asList(keys);
        if (table.containsKey(key))
            return false;
        table.put(key, kind.read(record));
        kind.writeKeys(record, key);
        return true;
    }


    private boolean load(Kind kind, Object record, int direction, int... keys)
    // direction 0: the exact key; -1 / +1: the record before / after the key in key order
    {
        TreeMap<List<Integer>, Map<String, String>> table = table(kind, record);
        List<Integer> key = asList(keys);
        Map.Entry<List<Integer>, Map<String, String>> found;
        if (direction == 0)
            found = table.containsKey(key) ? table.floorEntry(key) : null;
        else if (direction < 0)
            found = table.lowerEntry(key);
        else
            found = table.higherEntry(key);
        if (found == null)
            return false;
        kind.write(record, found.getValue());
        kind.writeKeys(record, found.getKey());
        return true;
    }


    private boolean save(Kind kind, Object record)
    {
        TreeMap<List<Integer>, Map<String, String>> table = table(kind, record);
        List<Integer> key = kind.readKeys(record);
        if (!table.containsKey(key))
            return false;
        table.put(key, kind.read(record));
        return true;
    }


    private boolean delete(Kind kind, Object record)
    {
        return table(kind, record).remove(kind.readKeys(record)) != null;
    }


    private TreeMap<List<Integer>, Map<String, String>> table(Kind kind, Object record)
    {
        return table(kind.name + " " + kind.tag(record));
    }


    private TreeMap<List<Integer>, Map<String, String>> table(String name)
    {
        TreeMap<List<Integer>, Map<String, String>> table = records.get(name);
        if (table == null)
        {
            table = new TreeMap<List<Integer>, Map<String, String>>(KEY_ORDER);
            records.put(name, table);
        }
        return table;
    }


    private static int nextFree(TreeMap<List<Integer>, Map<String, String>> table, int[] keys, int index)
    {
        int next = index == 0 ? 1 : 0;
        for (List<Integer> key : table.keySet())
        {
            boolean samePrefix = true;
            for (int i = 0; i < index; i++)
                samePrefix &= key.get(i) == keys[i];
            if (samePrefix)
                next = Math.max(next, key.get(index) + 1);
        }
        return next;
    }


    private static List<Integer> asList(int... keys)
    {
        List<Integer> list = new ArrayList<Integer>();
        for (int key : keys)
            list.add(key);
        return list;
    }


    // ---- the document file

    public static Pdk open(File file) throws Exception
    {
        Pdk pdk = new Pdk(Version.FIN_2012);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF8));
        try
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                String[] words = line.trim().split(" +");
                if (words[0].length() == 0 || words[0].startsWith("#"))
                    continue;
                if (words[0].equals("version"))
                {
                    pdk.version = Version.valueOf(words[1]);
                    continue;
                }
                if (words[0].equals("staff"))
                {
                    pdk.staves.add(Short.valueOf(words[1]));
                    continue;
                }
                Kind kind = null;
                for (Kind k : KINDS)
                    if (k.name.equals(words[0]))
                        kind = k;
                if (kind == null)
                    throw new IllegalArgumentException("unknown line: " + line);
                List<Integer> key = new ArrayList<Integer>();
                for (int i = 0; i < kind.keys.length; i++)
                    key.add(Integer.parseInt(words[2 + i]));
                Map<String, String> values = new TreeMap<String, String>();
                for (int i = 2 + kind.keys.length; i < words.length; i++)
                {
                    int eq = words[i].indexOf('=');
                    values.put(words[i].substring(0, eq), words[i].substring(eq + 1));
                }
                pdk.table(kind.name + " " + Extag.valueOf(words[1]).name()).put(key, values);
            }
        }
        finally
        {
            in.close();
        }
        return pdk;
    }


    public void save(File file) throws Exception
    {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), UTF8));
        try
        {
            out.println("version " + version.name());
            for (short staff : staves)
                out.println("staff " + staff);
            for (Map.Entry<String, TreeMap<List<Integer>, Map<String, String>>> table : records.entrySet())
            {
                for (Map.Entry<List<Integer>, Map<String, String>> record : table.getValue().entrySet())
                {
                    StringBuilder line = new StringBuilder(table.getKey());
                    for (int key : record.getKey())
                        line.append(' ').append(key);
                    for (Map.Entry<String, String> value : record.getValue().entrySet())
                        line.append(' ').append(value.getKey()).append('=').append(value.getValue());
                    out.println(line);
                }
            }
        }
        finally
        {
            out.close();
        }
    }


    // ---- copying a record's fields

    private static final class Kind
    {
        final String name;
        final Class<?> base;
        final String[] keys;


        Kind(String pname, Class<?> pbase, String... pkeys)
        {
            name = pname;
            base = pbase;
            keys = pkeys;
        }


        String tag(Object record)
        {
            return ((Extag) get(record, base, "tag")).name();
        }


        List<Integer> readKeys(Object record)
        {
            List<Integer> list = new ArrayList<Integer>();
            for (String key : keys)
                list.add(((Number) get(record, base, key)).intValue());
            return list;
        }


        void writeKeys(Object record, List<Integer> values)
        {
            for (int i = 0; i < keys.length; i++)
            {
                Field field = field(base, keys[i]);
                set(record, field, Integer.toString(values.get(i)));
            }
        }


        Map<String, String> read(Object record)
        {
            Map<String, String> values = new TreeMap<String, String>();
            readFields(record, base, "", values);
            return values;
        }


        void write(Object record, Map<String, String> values)
        {
            writeFields(record, base, "", values);
        }
    }


    private static void readFields(Object object, Class<?> base, String prefix, Map<String, String> values)
    {
        try
        {
            for (Field field : dataFields(object.getClass(), base))
            {
                Object value = field.get(object);
                if (value == null)
                    continue;
                if (isPart(field.getType()))
                    readFields(value, Object.class, prefix + field.getName() + ".", values);
                else
                    values.put(prefix + field.getName(), encode(value));
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }


    private static void writeFields(Object object, Class<?> base, String prefix, Map<String, String> values)
    {
        try
        {
            for (Field field : dataFields(object.getClass(), base))
            {
                String name = prefix + field.getName();
                if (isPart(field.getType()))
                {
                    Object part = field.get(object);
                    if (part != null)
                        writeFields(part, Object.class, name + ".", values);
                }
                else if (values.containsKey(name))
                    set(object, field, values.get(name));
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }


    private static List<Field> dataFields(Class<?> type, Class<?> base)
    // The instance fields declared below the base class that the host keeps.
    {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != base && c != Object.class; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                int modifiers = field.getModifiers();
                Class<?> t = field.getType();
                if (Modifier.isStatic(modifiers) || field.isSynthetic() || t == Pdk.class || t == Version.class)
                    continue;
                boolean kept = t.isArray() ? t.getComponentType().isPrimitive() : (isPart(t)
                    || (!Modifier.isFinal(modifiers) && (t.isPrimitive() || t == String.class || t.isEnum())));
                if (!kept)
                    continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }


    private static boolean isPart(Class<?> type)
    // A part of a record that is itself a class of the plug-in (e.g. a smart shape's end point).
    {
        return !type.isPrimitive() && !type.isArray() && !type.isEnum() && type.getPackage() != null
            && type.getPackage().getName().equals(Pdk.class.getPackage().getName());
    }


    private static Object get(Object record, Class<?> declaring, String name)
    {
        try
        {
            return field(declaring, name).get(record);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }


    private static Field field(Class<?> declaring, String name)
    {
        try
        {
            Field field = declaring.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
        catch (NoSuchFieldException e)
        {
            throw new IllegalStateException(e);
        }
    }


    private static String encode(Object value) throws IllegalAccessException
    {
        try
        {
            if (value instanceof String)
                return URLEncoder.encode((String) value, UTF8);
            if (value instanceof Enum)
                return ((Enum<?>) value).name();
            if (value instanceof Character)
                return Integer.toString((Character) value);
            if (value.getClass().isArray())
            {
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < Array.getLength(value); i++)
                {
                    if (i > 0)
                        text.append(',');
                    text.append(encode(Array.get(value, i)));
                }
                return text.toString();
            }
            return String.valueOf(value);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }


    private static void set(Object object, Field field, String text)
    {
        try
        {
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (type.isArray())
            {
                String[] items = text.length() == 0 ? new String[0] : text.split(",");
                Object array = field.get(object);
                if (array == null || Array.getLength(array) != items.length)
                {
                    array = Array.newInstance(type.getComponentType(), items.length);
                    field.set(object, array);
                }
                for (int i = 0; i < items.length; i++)
                    Array.set(array, i, decode(type.getComponentType(), items[i]));
            }
            else
                field.set(object, decode(type, text));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }


    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object decode(Class<?> type, String text)
    {
        try
        {
            if (type == String.class)
                return URLDecoder.decode(text, UTF8);
            if (type.isEnum())
                return Enum.valueOf((Class<Enum>) type, text);
            if (type == boolean.class)
                return Boolean.valueOf(text);
            if (type == char.class)
                return (char) Integer.parseInt(text);
            if (type == byte.class)
                return Byte.valueOf(text);
            if (type == short.class)
                return Short.valueOf(text);
            if (type == int.class)
                return Integer.valueOf(text);
            if (type == long.class)
                return Long.valueOf(text);
            if (type == float.class)
                return Float.valueOf(text);
            return Double.valueOf(text);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
