/*
 * Lists every record kind the program reads or writes, pairing its family (Etag) with a number
 * unique within that family. getValue packs both into one int, which other code compares record
 * kinds by, as Attachment.Tags does, and getCode gives the constant's name.
 */
package com.talvovia.finaletools;

enum Extag
// The record kinds of a document: others, entry details, baselines and raw texts.
{
    /**
     * Numbers need only be unique within a family: OT_CUSTOM_LINE_DEFINITION_2012, ED_DOT_MODS and
     * TX_TEXT_BLOCK all use 1, and the shifted family value keeps them apart.
     */
    OT_CUSTOM_LINE_DEFINITION_2012(Etag.OTHER, 1),
    OT_DRUM_STAFF(Etag.OTHER, 2),
    OT_DRUM_STAFF_2010(Etag.OTHER, 3),
    OT_DRUM_STAFF_STYLE(Etag.OTHER, 4),
    OT_DRUM_STAFF_STYLE_2010(Etag.OTHER, 5),
    OT_EXECUTABLE_SHAPE_DEF(Etag.OTHER, 6),
    OT_FONT_INFO(Etag.OTHER, 7),
    OT_INST_DEFINITION_NAME(Etag.OTHER, 8),
    OT_MULTIMEASURE_REST(Etag.OTHER, 9),
    OT_MULTI_STAFF_INST_GROUP(Etag.OTHER, 10),
    OT_NAME_POS_ABBRV(Etag.OTHER, 11),
    OT_NAME_POS_ABBRV_STYLE(Etag.OTHER, 12),
    OT_SMART_SHAPE(Etag.OTHER, 13),
    XOT_FIELD_INFO(Etag.OTHER, 14),
    XOT_FILE_DESC(Etag.OTHER, 15),
    XOT_FIN_PATCH(Etag.OTHER, 16),
    XOT_OSSIA_BOUNDS(Etag.OTHER, 17),
    OT_MEASURE_SPEC(Etag.OTHER, 18),
    OT_SETTINGS_05(Etag.OTHER, 19),
    OT_SETTINGS_25(Etag.OTHER, 20),
    OT_SETTINGS_39(Etag.OTHER, 21),
    OT_SETTINGS_58(Etag.OTHER, 22),
    OT_SETTINGS_67(Etag.OTHER, 23),
    OT_SETTINGS_70(Etag.OTHER, 24),
    OT_SETTINGS_71(Etag.OTHER, 25),
    OT_SETTINGS_72(Etag.OTHER, 26),
    OT_SETTINGS_76(Etag.OTHER, 27),
    OT_SETTINGS_93(Etag.OTHER, 28),
    OT_ENDING_REPEAT(Etag.OTHER, 29),
    OT_ENDING_REPEAT_TEXT(Etag.OTHER, 30),
    OT_ENDING_REPEAT_PLACEMENT(Etag.OTHER, 31),
    OT_ENDING_REPEAT_TEXT_PLACEMENT(Etag.OTHER, 32),
    OT_BACKWARD_REPEAT(Etag.OTHER, 33),
    OT_STAFF_LIST_PARTS(Etag.OTHER, 34),
    OT_STAFF_LIST_FORCE_PARTS(Etag.OTHER, 35),
    OT_STAFF_LIST_SCORE(Etag.OTHER, 36),
    OT_STAFF_LIST_FORCE_SCORE(Etag.OTHER, 37),
    OT_GROUP_SPEC(Etag.OTHER, 38),
    OT_CHORD_SUFFIX(Etag.OTHER, 39),
    OT_CHORD_PLAYBACK(Etag.OTHER, 40),
    OT_TEXT_BLOCK(Etag.OTHER, 41),
    OT_TEXT_EXP_ENCLOSURE(Etag.OTHER, 42),
    OT_TEXT_EXPRESSION(Etag.OTHER, 43),
    OT_SCORE_EXPRESSION(Etag.OTHER, 44),
    OT_HEADER(Etag.OTHER, 45),
    OT_DEFAULT_FONT_PREFS(Etag.OTHER, 46),
    OT_PAGE_TEXT(Etag.OTHER, 47),
    OT_SMART_SHAPE_SETTINGS(Etag.OTHER, 48),
    OT_CHORD_ASSIGN(Etag.OTHER, 49),
    OT_STAFF_SPEC(Etag.OTHER, 50),
    OT_CHORD_SETTINGS(Etag.OTHER, 51),
    ED_DOT_MODS(Etag.DETAIL, 1),
    ED_NOTEHEAD_MODS_2002(Etag.DETAIL, 2),
    XDT_EXPR_BASELINE_ABOVE(Etag.DETAIL, 3),
    XDT_EXPR_BASELINE_ABOVE_ADJUST_2007(Etag.DETAIL, 4),
    XDT_EXPR_BASELINE_BELOW(Etag.DETAIL, 5),
    XDT_EXPR_BASELINE_BELOW_ADJUST_2007(Etag.DETAIL, 6),
    ED_STAFF_EXPRESSION(Etag.DETAIL, 7),
    TX_TEXT_BLOCK(Etag.TEXT, 1),
    TX_TEXT_EXPRESSION(Etag.TEXT, 2),
    TX_SMART_SHAPE(Etag.TEXT, 3),
    TX_FILE_INFO(Etag.TEXT, 4),
    TX_VERSE_LYRIC(Etag.TEXT, 5),
    TX_SECTION_LYRIC(Etag.TEXT, 6),
    TX_CHORUS_LYRIC(Etag.TEXT, 7);

    private final int value;


    private Extag(Etag etag, int number)
    // The value is the etag's value in the high half and the number of the kind in the low half.
    {
        // E.g. OT_SMART_SHAPE is 1 << 16 | 13 = 65549 and ED_DOT_MODS is 2 << 16 | 1 = 131073;
        // numbers must stay below 65536 so they do not spill into the family half.
        value = etag.getValue() << 16 | number;
    }


    int getValue()
    {
        return value;
    }


    String getCode()
    {
        // The code is the constant's name, so renaming a constant changes the code seen by
        // anything that stores or compares it.
        return name();
    }
}
