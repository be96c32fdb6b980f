/*
 * Lists the display formats the editor offers; each carries a numeric id, a Russian label returned
 * by toString, and a value that repeats across groups (RTC, string, number, timer and others), so
 * only the id tells most formats apart. For the matrix number formats the value is a bit-packed
 * code built by constructFormat. A static block runs once at class load, after all constants
 * exist, and fills two read-only lookups: a Datasource-to-allowed-formats table read by
 * getAvailableFormatsForDatasource, and an id-to-format table read by getById. Some ids are shared
 * by several constants, so the id lookup resolves each shared id to exactly one of them.
 */
package info.jalralor.editor.domain;

import info.jalralor.editor.domain.format.NumberExtensionProfile;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum Format implements Serializable {
    /**
     * NONE is the only format offered for the NONE datasource and for every image and EECONST
     * datasource.
     */
    NONE(0, "Не определен", 0),
    /**
     * In the RTC group the value equals the id, from 1 to 19; later groups start their values
     * again at 1.
     */
    RTC_TIME(1, "Время", 1),
    RTC_DATE(2, "Дата", 2),
    RTC_HH_MM(3 , "ЧЧ:ММ", 3),
    RTC_HH_MM_SS(4, "ЧЧ:ММ:СС", 4),
    RTC_MM_SS(5, "ММ:СС", 5),
    RTC_HH(6, "ЧЧ", 6),
    RTC_MM(7, "ММ", 7),
    RTC_SS(8, "СС", 8),
	RTC_DD_MN(9, "ДД:МС", 9),
	RTC_DD_MN_YY(10, "ДД:МС:ГГ",        10),
	RTC_DD_MN_YYYY(11, "ДД:МС:ГГГГ",    11),
	RTC_YY(12 , "ГГ",                   12),
    RTC_YYYY(13 , "ГГГГ",               13),
	RTC_MN(14 , "МС",                   14),
    RTC_DD(15 , "ДД",                   15),
	RTC_DOW(16, "ДН",                   16),
	RTC_DOW_MN_DD(17 , "ДН:МС:ДД",      17),
	RTC_DOW_MN_DD_YY(18 , "ДН:ММ:ДД:ГГ",          18),
	RTC_DOW_MN_DD_YYYY(19 , "ДН:ММ:ДД:ГГГГ",      19),

    /**
     * String values restart at 1, so STR_LEFT has the same value as RTC_TIME; the id (20 against
     * 1) is what separates them.
     */
    STR_LEFT(20, "Строка по лев. краю", 1),
    STR_CENTER(21, "Строка по центру", 2),
    STR_RIGHT(22, "Строка по прав. краю", 3),
    STR_LSCROLL(23, "Строка по лев. краю с прокр.", 4),
    STR_CSCROLL(24, "Строка по центру с прокр.", 5),
    STR_RSCROLL(25, "Строка по прав. краю с прокр.", 6),
    STR_LOW_SPEED(26, "Бегущая строка с низ. скор.", 7),
    STR_MEDIUM_SPEED(27, "Бегущая строка со сред. скор.", 8),
    STR_HIGH_SPEED(28, "Бегущая строка с выс. скор.", 9),
    STR_CUSTOM_SPEED(29, "Бегущая строка с заданной скор.", 10),

    I_8_L (30, ".8 по лев. краю", 65),
    I_88_L (31, ".88 по лев. краю", 66),
    I_888_L (32, ".888 по лев. краю", 67),
    I_8888_L (33, ".8888 по лев. краю", 68),
    I_8_C (34, ".8 по центру", 81),
    I_88_C (35, ".88 по центру", 82),
    I_888_C (36, ".888 по центру", 83),
    I_8888_C (37, ".8888 по центру", 84),
    I_8_R (38, ".8 по прав. краю", 81),
    I_88_R (39, ".88 по прав. краю", 82),
    I_888_R (40, ".888 по прав. краю", 83),
    I_8888_R (41, ".8888 по прав. краю", 84),

    INT_LEFT(42, "Число по лев. краю", 1),
    INT_CENTER(43, "Число по центру", 2),
    INT_RIGHT(44, "Число по прав. краю", 3),
    INT_RIGHT_ZERO(45, "Число по прав. краю с вед. нулями", 4),

	AUTO(46, "Автоматически", 1),

    ILLUMINATION_ADC(47, "Освещенность, абс. значение", 1),
    ILLUMINATION_REL(48, "Освещенность, день/сумерки/ночь", 2),

    TIMER_SS(49, "Таймер, СС", 1),
    TIMER_SS_MS(50, "Таймер, СС:МС", 2),
    TIMER_MM_SS(51, "Таймер, ММ:СС", 3),
    TIMER_MM_SS_MS(52, "Таймер, ММ:СС:МС", 4),
    TIMER_HH_MM_SS(53, "Таймер, ЧЧ:ММ:СС", 5),
    TIMER_HH_MM_SS_MS(54, "Таймер, ЧЧ:ММ:СС:МС", 6),

    /**
     * These values continue the INT numbering after INT_RIGHT_ZERO (value 4), and the PRF_NUM_*
     * formats go on from 8 to 20, so INT_LEFT through PRF_NUM_DATE_YYYY hold values 1 to 20 with
     * no gaps.
     */
    INT_DAY_COUNTER            (55, "Счетчик дней", 5),
    INT_DAY_COUNTER_FWD        (56, "Счетчик дней, возр.", 6),
    INT_DAY_COUNTER_BKW        (57, "Счетчик дней, убыв.", 7),

    INT_EXT_POINT(58, "Число с точкой", 1),
    INT_EXT_VAL(59, "Число", 2),
    INT_EXT_VAL_Z(60, "Число с ведущими нулями", 3),

    EECONST_SHOWTIME(61, "Время отображения", 1),
	EECONST_PASS(62, "Скрытый пароль", 2),
	EECONST_PASSV(63, "Видимый пароль", 3),

    //for matrix format value is actually Format.constructFormat() result
    NUM_MATRIX_ZEROES_88_88(64, "Матрица, нули, формат 88.88", constructFormat(NumberExtensionProfile.PROFILE_MATRIX_LEADING_ZEROES, 2, 2)),
    NUM_MATRIX_ZEROES_888_88(65, "Матрица, нули, формат 888.88", constructFormat(NumberExtensionProfile.PROFILE_MATRIX_LEADING_ZEROES, 3, 2)),
    NUM_MATRIX_ZEROES_88_888(66, "Матрица, нули, формат 88.888", constructFormat(NumberExtensionProfile.PROFILE_MATRIX_LEADING_ZEROES, 2, 3)),
    NUM_MATRIX_ZEROES_888_888(67, "Матрица, нули, формат 888.888", constructFormat(NumberExtensionProfile.PROFILE_MATRIX_LEADING_ZEROES, 3, 3)),
    NUM_MATRIX_88_88(68, "Матрица, формат 88.88", constructFormat(NumberExtensionProfile.PROFILE_MATRIX, 2, 2)),
    NUM_MATRIX_888_88(69, "Матрица, формат 888.88", constructFormat(NumberExtensionProfile.PROFILE_MATRIX, 3, 2)),
    NUM_MATRIX_88_888(70, "Матрица, формат 88.888", constructFormat(NumberExtensionProfile.PROFILE_MATRIX, 2, 3)),
    NUM_MATRIX_888_888(71, "Матрица, формат 888.888", constructFormat(NumberExtensionProfile.PROFILE_MATRIX, 3, 3)),

    PRF_NUM_DCNT_HH(72, "Счетчик дней часы всего", 8),
    PRF_NUM_DCNT_HH24(73, "Счетчик дней часы по модулю 24", 9),
    PRF_NUM_DCNT_MM(74, "Счетчик дней минуты всего", 10),
    PRF_NUM_DCNT_MM60(75, "Счетчик дней минуты по модулю 60", 11),
    PRF_NUM_DCNT_SS(76, "Счетчик дней секунды всего", 12),
    PRF_NUM_DCNT_SS60(77, "Счетчик дней секунды по модулю 60", 13),
    PRF_NUM_SHH_M(78, "Час.пояс +/-ЧЧ.М", 14),
    PRF_NUM_TIME_HH_MM(79, "ЧЧ:ММ Час.пояс", 15),
    PRF_NUM_TIME_HH_MM_SS(80, "ЧЧ:ММ:СС Час.пояс", 16),
    PRF_NUM_DATE_DD_MM(81, "ДД:ММ Час.пояс", 17),
    PRF_NUM_DATE_DD_MM_YY(82, "ДД:ММ:ГГ Час.пояс", 18),
    PRF_NUM_DATE_DD_MM_YYYY(83, "ДД:ММ:ГГГГ Час.пояс", 19),
    PRF_NUM_DATE_YYYY(84, "ГГГГ Час.пояс", 20),
    // aliases reusing the ids, texts and values of the matrix formats above
    NUM_MATRIX_88_ZEROES_LEFT(64, "Матрица, нули, формат 88.88", constructFormat(NumberExtensionProfile.PROFILE_MATRIX_LEADING_ZEROES, 2, 2)),
    NUM_MATRIX_88_ZEROES_CENTER(64, "Матрица, нули, формат 88.88", constructFormat(NumberExtensionProfile.PROFILE_MATRIX_LEADING_ZEROES, 2, 2)),
    NUM_MATRIX_88_ZEROES_RIGHT(64, "Матрица, нули, формат 88.88", constructFormat(NumberExtensionProfile.PROFILE_MATRIX_LEADING_ZEROES, 2, 2)),
    NUM_MATRIX_88_LEFT(68, "Матрица, формат 88.88", constructFormat(NumberExtensionProfile.PROFILE_MATRIX, 2, 2)),
    NUM_MATRIX_88_CENTER(68, "Матрица, формат 88.88", constructFormat(NumberExtensionProfile.PROFILE_MATRIX, 2, 2)),
    NUM_MATRIX_88_RIGHT(68, "Матрица, формат 88.88", constructFormat(NumberExtensionProfile.PROFILE_MATRIX, 2, 2)),
    NUM_MATRIX_888_ZEROES_LEFT(67, "Матрица, нули, формат 888.888", constructFormat(NumberExtensionProfile.PROFILE_MATRIX_LEADING_ZEROES, 3, 3)),
    NUM_MATRIX_888_ZEROES_CENTER(67, "Матрица, нули, формат 888.888", constructFormat(NumberExtensionProfile.PROFILE_MATRIX_LEADING_ZEROES, 3, 3)),
    NUM_MATRIX_888_ZEROES_RIGHT(67, "Матрица, нули, формат 888.888", constructFormat(NumberExtensionProfile.PROFILE_MATRIX_LEADING_ZEROES, 3, 3)),
    NUM_MATRIX_888_LEFT(71, "Матрица, формат 888.888", constructFormat(NumberExtensionProfile.PROFILE_MATRIX, 3, 3)),
    NUM_MATRIX_888_CENTER(71, "Матрица, формат 888.888", constructFormat(NumberExtensionProfile.PROFILE_MATRIX, 3, 3)),
    NUM_MATRIX_888_RIGHT(71, "Матрица, формат 888.888", constructFormat(NumberExtensionProfile.PROFILE_MATRIX, 3, 3)),
    /**
     * HINT_INT matches NUM_MATRIX_ZEROES_88_88 in id, text and value, so only enum identity and
     * getName can tell the two apart.
     */
    HINT_INT (64, "Матрица, нули, формат 88.88", constructFormat(NumberExtensionProfile.PROFILE_MATRIX_LEADING_ZEROES, 2, 2));

    /**
     * The UI label that toString returns, so string conversion of a constant yields this Russian
     * text rather than the constant name.
     */
    private String mRepr;
	private int mValue;
    /**
     * The key getById looks up; constants declared after PRF_NUM_DATE_YYYY reuse ids 64, 67, 68
     * and 71.
     */
    private int mId;

    /**
     * Runs once per constant before the static maps are created, so constructFormat, which is
     * called from these arguments, must rely only on its parameters.
     */
    Format(int id, String repr, int value) {
        mId = id;
        mRepr = repr;
		mValue = value;
    }
	
	/**
	 * The returned value is not unique: STR_LEFT, INT_LEFT, AUTO, ILLUMINATION_ADC and others all
	 * return 1, so callers need the datasource or format group to interpret it.
	 */
	public int getValue() {
		return mValue;
	}

    @Override
    public String toString() {
        return mRepr;
    }

    /**
     * Because toString is overridden, Enum's own toString is called to get the declared constant
     * name, for example "RTC_TIME" instead of "Время".
     */
    public String getName() {
        return super.toString();
    }

    public int getId() {
        return mId;
    }

    /**
     * Several datasources point at the same array instance; the map is written only in the static
     * block and read afterwards.
     */
    private static final Map<Datasource, Format[]> formatMappings = new HashMap<>();

    /**
     * Returns the stored array itself, so writing into it would change the list for every
     * datasource sharing it, for example all five string datasources. A datasource with no entry,
     * or null, gets null from the HashMap and leads to the RuntimeException.
     */
    public static Format[] getAvailableFormatsForDatasource(Datasource d) {
        Format[] result = formatMappings.get(d);
        if (result == null) {
            throw new RuntimeException("Format list is not specified for " + d);
        }

        return result;
    }

    /**
     * This field has to stay declared above the static block: static initializers run in textual
     * order, so the map must exist before the block fills it.
     */
    private static final Map<Integer, Format> map = new HashMap<>();

    /**
     * A missing id raises the checked ClassNotFoundException, so callers have to handle it;
     * getById(64) returns NUM_MATRIX_ZEROES_88_88, while getById(85) throws.
     */
    public static Format getById(int id) throws ClassNotFoundException {
        Format result = map.get(id);
        if (result == null) {
            throw new ClassNotFoundException();
        }

        return result;
    }

    static {
        // Enum constants are initialized first and the two map fields come next, so by the time
        // this block runs, every constant and both empty maps exist.
        formatMappings.put(Datasource.NONE, new Format[] {NONE});
        Format[] rtcFormats = new Format[] {
                RTC_TIME, RTC_DATE, RTC_HH_MM, RTC_HH_MM_SS, RTC_HH,
                RTC_MM, RTC_SS, RTC_DD_MN, RTC_DD_MN_YY, RTC_DD_MN_YYYY,
                RTC_YY, RTC_YYYY, RTC_MN, RTC_DD, RTC_DOW,
                RTC_DOW_MN_DD, RTC_DOW_MN_DD_YY, RTC_DOW_MN_DD_YYYY
        };
        formatMappings.put(Datasource.RTC, rtcFormats);

        Format[] timerFormats = new Format[]{
                TIMER_SS, TIMER_SS_MS, TIMER_MM_SS, TIMER_MM_SS_MS,
                TIMER_HH_MM_SS, TIMER_HH_MM_SS_MS};
        formatMappings.put(Datasource.TIMER, timerFormats );

        // One array serves all five string datasources registered below.
        Format[] stringFormats = new Format[]{
                STR_LEFT, STR_CENTER, STR_RIGHT, STR_LSCROLL, STR_CSCROLL, STR_RSCROLL,
                STR_LOW_SPEED, STR_MEDIUM_SPEED, STR_HIGH_SPEED, STR_CUSTOM_SPEED
        };

        // Shared by the three integer datasources; the matrix entries here are the eight
        // NUM_MATRIX_* originals and none of the aliases. The array keeps the order written here,
        // which is not id order (NUM_MATRIX_ZEROES_88_888 with id 66 comes before id 65).
        Format[] integerFormats = new Format[] {
                I_8_L, I_88_L, I_888_L, I_8888_L,
                I_8_C, I_88_C, I_888_C, I_8888_C,
                I_8_R, I_88_R, I_888_R, I_8888_R,
                INT_LEFT, INT_CENTER, INT_RIGHT, INT_RIGHT_ZERO,
                INT_DAY_COUNTER, INT_DAY_COUNTER_FWD, INT_DAY_COUNTER_BKW,
                PRF_NUM_DCNT_HH,
                PRF_NUM_DCNT_HH24,
                PRF_NUM_DCNT_MM,
                PRF_NUM_DCNT_MM60,
                PRF_NUM_DCNT_SS,
                PRF_NUM_DCNT_SS60,
                NUM_MATRIX_ZEROES_88_88,
                NUM_MATRIX_ZEROES_88_888,
                NUM_MATRIX_ZEROES_888_88,
                NUM_MATRIX_ZEROES_888_888,
                NUM_MATRIX_88_88,
                NUM_MATRIX_88_888,
                NUM_MATRIX_888_88,
                NUM_MATRIX_888_888,

                PRF_NUM_SHH_M,
                PRF_NUM_TIME_HH_MM,
                PRF_NUM_TIME_HH_MM_SS,
                PRF_NUM_DATE_DD_MM,
                PRF_NUM_DATE_DD_MM_YY,
                PRF_NUM_DATE_DD_MM_YYYY,
                PRF_NUM_DATE_YYYY
        };

        formatMappings.put(Datasource.PERSISTENT_STRING, stringFormats);
        formatMappings.put(Datasource.PERSISTENT_STRING_CASTRATED, stringFormats);
        formatMappings.put(Datasource.TRANSIENT_STRING, stringFormats);
        formatMappings.put(Datasource.TRANSIENT_STRING_CASTRATED, stringFormats);
        formatMappings.put(Datasource.CONST_STRING, stringFormats);

        formatMappings.put(Datasource.PERSISTENT_INT, integerFormats);
        formatMappings.put(Datasource.TRANSIENT_INT, integerFormats);
        formatMappings.put(Datasource.CONST_INT, integerFormats);

        // Sensor datasources offer only AUTO, so a format choice for them has a single option.
        Format[] autoFormat = new Format[] {AUTO};
        formatMappings.put(Datasource.TEMPERATURE, autoFormat);
        formatMappings.put(Datasource.PRESSURE, autoFormat);
        formatMappings.put(Datasource.HUMIDITY, autoFormat);
        formatMappings.put(Datasource.RADIATION, autoFormat);

        // Illumination is the only datasource whose two formats appear in no other list.
        formatMappings.put(Datasource.ILLUMINATION, new Format[] {ILLUMINATION_ADC, ILLUMINATION_REL});

        Format[] noneFormat = new Format[] {NONE};
        formatMappings.put(Datasource.CONST_IMAGE, noneFormat);
        formatMappings.put(Datasource.TRANSIENT_IMAGE, noneFormat);
        formatMappings.put(Datasource.NVSIMAGE, noneFormat);
        formatMappings.put(Datasource.RSIMAGE, noneFormat);
        formatMappings.put(Datasource.NVSIMAGE4, noneFormat);
        formatMappings.put(Datasource.RSIMAGE4, noneFormat);
        formatMappings.put(Datasource.EECONST, noneFormat);

        formatMappings.put(Datasource.COLOR_CONST_IMAGE, noneFormat);
        formatMappings.put(Datasource.COLOR_TRANSIENT_IMAGE, noneFormat);

        // The first constant declared with an id keeps it, so ids 64, 67, 68 and 71 resolve to the
        // NUM_MATRIX_* formats that the datasources list, not to the aliases declared after them.
        for (Format f : Format.values()) {
            map.putIfAbsent(f.getId(), f);
        }
    }

    // packs the profile code and the digit counts around the point into one value
    static int constructFormat(
            final NumberExtensionProfile profile,
            final int digitsBeforePoint,
            final int digitsAfterPoint) {
        // The profile code keeps its low 2 bits in bits 6–7, digits before the point use bits 3–5
        // and digits after use bits 0–2, so the result is always 0 to 255. Counts above 7 wrap,
        // for example 9 & 7 = 1. With 3 and 3 digits and profile code c, the result is (c & 3) *
        // 64 + 24 + 3.
        return ((profile.code & 0x3) << 6) |
                ((digitsBeforePoint & 0x7) << 3) |
                (digitsAfterPoint & 0x7);
    }
}
