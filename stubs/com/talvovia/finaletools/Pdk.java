/*
 * Stand-in for the host's bridge (Pdk). The notation program that loads this plug-in is not available, so this
 * class holds one open document in memory and does for the plug-in's code what the host does: it keeps the
 * document's records and its staff order, and answers the host functions the code calls. It is not the
 * host: it does no engraving, and its measure metrics are a plain fixed layout (see getMeasureMetrics).
 *
 * The host fills a record's private fields by name; so does this class: it copies the instance fields declared
 * below the record's base class both ways by reflection (fields typed Pdk or Version are skipped, arrays are copied
 * by content, nested record parts field by field). Of a raw text it keeps only the text (with its caret commands).
 * Entries are keyed by their number alone (they have no tag); of an entry it keeps its staff, measure, elapsed
 * position and own duration in EDUs, whether it is a rest and whether it has a staff expression.
 *
 * The document's font table is its FontInfo records (cmper = font number); a staff's names are the raw texts its
 * StaffSpec names.
 *
 * The document file is plain UTF-8 text, one item a line: "version NAME"; "staff INST" for each staff in score
 * order; then one line a record: kind (other, detail, baseline, text, entry), tag name (an entry has
 * none), keys, then name=value pairs (strings URL-encoded, arrays comma-separated). A raw text's line is
 * "text TAG NUMBER text=..."; an entry's is "entry ENTNUM staff=INST measure=M elapsed=EDUS elldur=EDUS rest=BOOLEAN
 * staffExprDetail=BOOLEAN".
 */
package com.talvovia.finaletools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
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
    // a raw text: keyed by its number; its only data is its text (the style fields are set by parseCaretCommand)
    private static final Kind RAW_TEXT = new Kind("text", RawText.class, new String[] { "text" }, "rawTextNumber");
    // an entry: keyed by its number alone (entries have no tag)
    private static final Kind ENTRY = new Kind("entry", Entry.class,
        new String[] { "staff", "measure", "elapsed", "elldur", "rest", "staffExprDetail" }, "entnum");
    private static final Kind[] KINDS = { OTHER, DETAIL, BASELINE, RAW_TEXT, ENTRY };

    // the platform, as the host names it
    private static final String PLATFORM = System.getProperty("os.name", "").startsWith("Mac") ? "MAC" : "WIN";

    // the plain layout of getMeasureMetrics, in EVPU (288 an inch) and hundredths of a percent
    private static final int MEASURE_WIDTH = 432;
    private static final int STAFF_HEIGHT = 96;
    private static final int STAFF_DISTANCE = 288;
    private static final int FULL_SIZE = 10000;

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


    // ---- entries

    boolean createEntry(Entry entry, int entnum)
    // entnum -1 takes the next free number (from 1)
    {
        return create(ENTRY, entry, entnum);
    }


    boolean loadEntry(Entry entry, int entnum, int direction)
    {
        return load(ENTRY, entry, direction, entnum);
    }


    boolean saveEntry(Entry entry)
    {
        return save(ENTRY, entry);
    }


    // ---- raw texts

    boolean createRawText(RawText rawText, short location)
    // location -1 takes the next free number of the raw text's tag (from 1)
    {
        return create(RAW_TEXT, rawText, location);
    }


    boolean loadRawText(RawText rawText, short number, int direction)
    {
        return load(RAW_TEXT, rawText, direction, number);
    }


    boolean saveRawText(RawText rawText)
    {
        return save(RAW_TEXT, rawText);
    }


    boolean deleteRawText(RawText rawText)
    {
        return delete(RAW_TEXT, rawText);
    }


    boolean anyRawText(RawText rawText)
    // whether the document holds any raw text of this one's tag
    {
        return !table(RAW_TEXT, rawText).isEmpty();
    }


    String parseCaretCommand(RawText rawText, String text)
    // Consumes the caret command at the start of the text and answers the rest. "^font(N)", "^size(N)" and
    // "^efx(N)" set the raw text's font number, size and font effects; "^^" is a caret itself (singleCaret is set for
    // it and cleared for anything else). Text that does not start with one of these is answered unchanged.
    {
        put(rawText, "singleCaret", text.startsWith("^^"));
        if (text.startsWith("^^"))
            return text.substring(2);
        int argument = text.indexOf('(');
        int end = text.indexOf(')');
        if (!text.startsWith("^") || argument < 0 || end < argument)
            return text;
        String name = text.substring(1, argument);
        if (!name.equals("font") && !name.equals("size") && !name.equals("efx"))
            return text;
        try
        {
            put(rawText, name, Short.valueOf(text.substring(argument + 1, end)));
        }
        catch (NumberFormatException e)
        {
            return text;
        }
        return text.substring(end + 1);
    }


    // ---- the font table

    String fontNumToName(short number)
    // The name of a font of the document's font table (its FontInfo records: cmper = font number), or "" for an
    // unknown number.
    {
        return text(table(OTHER, Extag.OT_FONT_INFO).get(asList(number, 0)), "fontName");
    }


    short fontNameToNum(String name)
    // The number of a font of the document's font table. An unknown name is added as a new FontInfo record with the
    // next free number, from 1 (font 0 is the document's default music font).
    {
        TreeMap<List<Integer>, Map<String, String>> fonts = table(OTHER, Extag.OT_FONT_INFO);
        for (Map.Entry<List<Integer>, Map<String, String>> font : fonts.entrySet())
            if (name.equals(text(font.getValue(), "fontName")))
                return font.getKey().get(0).shortValue();
        int[] key = { -1, 0 };
        short number = (short) nextFree(fonts, key, 0);
        Map<String, String> font = new TreeMap<String, String>();
        font.put("fontName", encode(name));
        fonts.put(asList(number, 0), font);
        return number;
    }


    // ---- the platform

    String finalePlatform()
    // "MAC" on a Mac, "WIN" elsewhere
    {
        return PLATFORM;
    }


    String getUnicodeEncoding()
    // the encoding of the texts of documents from FIN_2012 on
    {
        return UTF8;
    }


    // ---- layout and texts computed from the document

    boolean getMeasureMetrics(short measure, short staff, MeasureMetrics metrics, boolean flag)
    // A plain stand-in for the host's layout engine. Every measure is MEASURE_WIDTH wide, and all stand side by side
    // in one system at full size (no page, system or staff reduction), measure 1 at x 0; the staves stand
    // STAFF_DISTANCE apart in score order, the top line of slot 1 at y 0 (y grows upward), and a measure's frame on
    // a staff is that staff's lines; the stand-in engraves no barlines or repeats, so they take no width. The
    // attachments are the measure's score expressions (by inci) and the smart shapes that start or end in this
    // measure on this staff (by cmper). False when the document has no such measure or staff. What the host does
    // with the flag is not known; this layout does not depend on it.
    {
        short slot = instToSlot(staff);
        if (slot == 0 || !table(OTHER, Extag.OT_MEASURE_SPEC).containsKey(asList(measure, 0)))
            return false;
        int left = (measure - 1) * MEASURE_WIDTH;
        int topStaffLine = -(slot - 1) * STAFF_DISTANCE;
        put(metrics, "ssys", 1);
        put(metrics, "iu", slot);
        put(metrics, "slot", slot);
        put(metrics, "horzPercent", FULL_SIZE);
        put(metrics, "percent", FULL_SIZE);
        put(metrics, "lperc", FULL_SIZE);
        put(metrics, "meWidth", MEASURE_WIDTH);
        put(metrics, "scaleWidth", MEASURE_WIDTH);
        put(metrics, "mePosAdj", left);
        put(metrics, "leftEdge", left);
        put(metrics, "left", left);
        put(metrics, "right", left + MEASURE_WIDTH);
        put(metrics, "ssysTop", 0);
        put(metrics, "top", topStaffLine);
        put(metrics, "fipTop", topStaffLine);
        put(metrics, "topStaffLine", topStaffLine);
        put(metrics, "fipTopStaffLine", topStaffLine);
        put(metrics, "bottom", topStaffLine - STAFF_HEIGHT);
        put(metrics, "fipBottom", topStaffLine - STAFF_HEIGHT);
        put(metrics, "frontRepWidth", 0);
        put(metrics, "backRepWidth", 0);
        put(metrics, "barWidth", 0);

        List<Attachment> attachments = new ArrayList<Attachment>();
        for (List<Integer> key : table(OTHER, Extag.OT_SCORE_EXPRESSION).keySet())
            if (key.get(0) == measure)
                attachments.add(attachment(Attachment.Tags.EXPRESSION, key.get(1), false));
        SmartShape shape = new SmartShape(this, version);
        for (boolean found = shape.next((short) 0, (short) 0); found;
            found = shape.next(shape.getCmper(), shape.getInci()))
        {
            if (shape.getStartMeas() == measure && shape.getStartInst() == staff)
                attachments.add(attachment(Attachment.Tags.SMART_SHAPE, shape.getCmper(), false));
            if (shape.getEndMeas() == measure && shape.getEndInst() == staff)
                attachments.add(attachment(Attachment.Tags.SMART_SHAPE, shape.getCmper(), true));
        }
        put(metrics, "attach", attachments.toArray(new Attachment[attachments.size()]));
        put(metrics, "attachCount", attachments.size());
        return true;
    }


    private static Attachment attachment(int tagValue, int id, boolean stopShape)
    {
        Attachment attachment = new Attachment();
        put(attachment, "tagValue", tagValue);
        put(attachment, "id", id);
        put(attachment, "stopShape", stopShape);
        return attachment;
    }


    String autoRehearsalInsert(short exprCmper, short measure, short rehearsalMarkOffset)
    // The automatic rehearsal mark of a score expression of the definition exprCmper in a measure. Its number is the
    // count of the text score expressions of that definition in this measure and the ones before it, plus the
    // expression's offset; 1 is "A", 26 "Z", then "AA", "AB" ... "AZ", "BA" ... (letters counted like columns).
    // null (no mark) when the number is below 1.
    {
        int number = rehearsalMarkOffset;
        for (Map.Entry<List<Integer>, Map<String, String>> expression
            : table(OTHER, Extag.OT_SCORE_EXPRESSION).entrySet())
        {
            Map<String, String> values = expression.getValue();
            if (expression.getKey().get(0) <= measure && String.valueOf(exprCmper).equals(values.get("dynumber"))
                && !"true".equals(values.get("shapeObject")))
                number++;
        }
        if (number < 1)
            return null;
        StringBuilder mark = new StringBuilder();
        for (; number > 0; number = (number - 1) / 26)
            mark.insert(0, (char) ('A' + (number - 1) % 26));
        return mark.toString();
    }


    String autoNumberedName(short measure, short staff, boolean flag)
    // The staff's name, numbered when several staves share it: the staves of one name are numbered 1, 2 ... in score
    // order ("Horn 1", "Horn 2"); a name no other staff has stays as it is; "" when the staff has no name. A staff
    // keeps its name through the whole document here, so the measure does not change it; what the host does with the
    // flag is not known, and these names do not depend on it.
    {
        String name = staffName(staff);
        if (name.length() == 0)
            return "";
        int count = 0;
        int number = 0;
        for (short other : staves)
        {
            if (!staffName(other).equals(name))
                continue;
            count++;
            if (other == staff)
                number = count;
        }
        return count > 1 ? name + " " + number : name;
    }


    private String staffName(short staff)
    // the text of the staff's full name (the raw text its StaffSpec names), or ""
    {
        String id = text(table(OTHER, Extag.OT_STAFF_SPEC).get(asList(staff, 0)), "fullNameID");
        return id.length() == 0 ? "" : text(table(RAW_TEXT, Extag.TX_TEXT_BLOCK).get(asList(Integer.parseInt(id))), "text");
    }


    private static String text(Map<String, String> values, String name)
    // a stored field's value as text, or "" when the record or the field is missing
    {
        return values == null || !values.containsKey(name) ? "" : (String) decode(String.class, values.get(name));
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
        return table(kind, kind == ENTRY ? null : (Extag) get(record, kind.base, "tag"));
    }


    private TreeMap<List<Integer>, Map<String, String>> table(Kind kind, Extag tag)
    // an entry's table has no tag
    {
        return table(kind == ENTRY ? kind.name : kind.name + " " + tag.name());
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
                int first = kind == ENTRY ? 1 : 2;        // an entry's line has no tag
                List<Integer> key = new ArrayList<Integer>();
                for (int i = 0; i < kind.keys.length; i++)
                    key.add(Integer.parseInt(words[first + i]));
                Map<String, String> values = new TreeMap<String, String>();
                for (int i = first + kind.keys.length; i < words.length; i++)
                {
                    int eq = words[i].indexOf('=');
                    values.put(words[i].substring(0, eq), words[i].substring(eq + 1));
                }
                pdk.table(kind, kind == ENTRY ? null : Extag.valueOf(words[1])).put(key, values);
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
        final String[] data;        // the fields of the base class that are the data, or null: those below it
        final String[] keys;


        Kind(String pname, Class<?> pbase, String... pkeys)
        {
            this(pname, pbase, null, pkeys);
        }


        Kind(String pname, Class<?> pbase, String[] pdata, String... pkeys)
        {
            name = pname;
            base = pbase;
            data = pdata;
            keys = pkeys;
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
            if (data == null)
                readFields(record, base, "", values);
            else
            {
                for (String field : data)
                {
                    Object value = get(record, base, field);
                    if (value != null)
                        values.put(field, encode(value));
                }
            }
            return values;
        }


        void write(Object record, Map<String, String> values)
        {
            if (data == null)
                writeFields(record, base, "", values);
            else
            {
                for (String field : data)
                    if (values.containsKey(field))
                        set(record, field(base, field), values.get(field));
            }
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


    private static void put(Object object, String name, Object value)
    // Sets a private field of the object by name, as the host does: a primitive from the value's text.
    {
        Field field = field(object.getClass(), name);
        try
        {
            if (field.getType().isPrimitive())
                set(object, field, String.valueOf(value));
            else
                field.set(object, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }


    private static String encode(Object value)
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
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }


    private static void set(Object object, Field field, String text)
    {
        try
        {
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
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
