/*
 * Saves, loads and draws the game's persistent data. The data lives in MIDP RMS stores: a
 * high-score table, the player's name and money, ten teams, a resumable match, and one-byte
 * language and character choices. Each load/save method opens its store with create set. It reads
 * record 1 into PoolCanvas or HighScores fields when a record exists and mode allows, and
 * otherwise writes those fields back with addRecord or setRecord(1, ...). Private helpers pack
 * little-endian 24- and 32-bit values and length-prefixed one-byte-char strings. The drawing
 * methods paint the fetched score list, team pages, local ranking and in-game HUD, and drawHud
 * also advances per-frame timers.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Buffers, store references and the chars scratch array are instance fields shared by several
 * methods, so one call's contents are overwritten by the next.
 */
public class HighScores {
    /**
     * Shared by saveTeams (which fills its first 150 bytes) and loadHighScores (512 bytes). A
     * high-score load replaces this reference with the array getRecord returns, so after that its
     * length is the stored record's length.
     */
    public byte[] recordBuffer = new byte[512];
    /**
     * saveGameState saves 600 bytes of it. getOpponentName and the read branch of saveGameState
     * replace it with the stored record's array, so a later write reuses that array.
     */
    public byte[] gameStateBuffer = new byte[612];
    /**
     * Written as a 32-byte record by saveNames; a load replaces it with the array read from the
     * store.
     */
    public byte[] nameBuffer = new byte[32];
    /**
     * Used only by loadHighScores; opened and closed within one call.
     */
    public RecordStore highScoreStore = null;
    /**
     * Shared by saveLanguage and saveCharacter, each of which opens and closes its own store
     * through it.
     */
    public RecordStore prefStore = null;
    /**
     * Used by getOpponentName and saveGameState, both on the store "gs".
     */
    public RecordStore gameStateStore = null;
    /**
     * Used by hasRecord, saveTeams and saveNames; holds whichever of their stores was opened last.
     */
    public RecordStore store = null;
    /**
     * Row where addHighScore placed the last accepted score; left as it was when a score is
     * rejected.
     */
    int insertIndex = 0;
    int removed = 0;
    /**
     * Scratch array that the string helpers and the resume readers and writers replace on every
     * call.
     */
    char[] chars;
    int drawPos = 0;
    /**
     * Live table, best score first; playerNames[i] pairs with scores[i]. Names are kept 10 chars
     * long so the fixed 10-byte slots in loadHighScores hold them whole.
     */
    String[] playerNames = new String[]{"DAVE T    ", "PETEBLOKE ", "ERIC      ", "BULLY     ", "AILS      ", "ZERO      ", "DR. G     ", "PHANTASM  "};
    int[] scores = new int[]{2400, 1650, 1240, 960, 600, 300, 100, 10};
    /**
     * Hold the same eight starting values as characters except for the first entry.
     */
    int[] defaultCharacters = new int[]{2, 0, 3, 4, 1, 2, 2, 0};
    /**
     * Per-row sprite index for drawRanking; characters[row] * 4 indexes the source x, y, width and
     * height in spriteData.
     */
    int[] characters = new int[]{3, 0, 3, 4, 1, 2, 2, 0};
    /**
     * Same eight names and scores as the initial playerNames and scores.
     */
    String[] defaultNames = new String[]{"DAVE T    ", "PETEBLOKE ", "ERIC      ", "BULLY     ", "AILS      ", "ZERO      ", "DR. G     ", "PHANTASM  "};
    int[] defaultScores = new int[]{2400, 1650, 1240, 960, 600, 300, 100, 10};
    long arcSeed = 0;

    // Quarter-wave cosine table in 12-bit fixed point (4096 == 1.0), index in tenths of a degree.
    // PoolCanvas.buildTables reads entries 0..900 to build its 3600-entry fine tables.
    public static short[] fineCosine = new short[]{
            4096, 4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095, 4095, 4094, 4094, 4094, 4094,
            4094, 4093, 4093, 4093, 4093, 4092, 4092, 4092, 4092, 4091, 4091, 4091, 4090, 4090, 4090, 4089, 4089,
            4088, 4088, 4087, 4087, 4086, 4086, 4086, 4085, 4085, 4084, 4083, 4083, 4082, 4082, 4081, 4081, 4080,
            4079, 4079, 4078, 4077, 4077, 4076, 4075, 4075, 4074, 4073, 4072, 4072, 4071, 4070, 4069, 4068, 4068,
            4067, 4066, 4065, 4064, 4063, 4062, 4061, 4060, 4060, 4059, 4058, 4057, 4056, 4055, 4054, 4053, 4052,
            4051, 4049, 4048, 4047, 4046, 4045, 4044, 4043, 4042, 4040, 4039, 4038, 4037, 4036, 4035, 4033, 4032,
            4031, 4029, 4028, 4027, 4026, 4024, 4023, 4022, 4020, 4019, 4017, 4016, 4015, 4013, 4012, 4010, 4009,
            4007, 4006, 4005, 4003, 4001, 4000, 3998, 3997, 3995, 3994, 3992, 3991, 3989, 3987, 3986, 3984, 3982,
            3981, 3979, 3977, 3976, 3974, 3972, 3970, 3969, 3967, 3965, 3963, 3961, 3960, 3958, 3956, 3954, 3952,
            3950, 3948, 3947, 3945, 3943, 3941, 3939, 3937, 3935, 3933, 3931, 3929, 3927, 3925, 3923, 3921, 3919,
            3917, 3914, 3912, 3910, 3908, 3906, 3904, 3902, 3899, 3897, 3895, 3893, 3891, 3888, 3886, 3884, 3882,
            3879, 3877, 3875, 3872, 3870, 3868, 3865, 3863, 3861, 3858, 3856, 3853, 3851, 3848, 3846, 3844, 3841,
            3839, 3836, 3834, 3831, 3829, 3826, 3823, 3821, 3818, 3816, 3813, 3810, 3808, 3805, 3803, 3800, 3797,
            3795, 3792, 3789, 3786, 3784, 3781, 3778, 3775, 3773, 3770, 3767, 3764, 3761, 3759, 3756, 3753, 3750,
            3747, 3744, 3741, 3738, 3736, 3733, 3730, 3727, 3724, 3721, 3718, 3715, 3712, 3709, 3706, 3703, 3700,
            3696, 3693, 3690, 3687, 3684, 3681, 3678, 3675, 3672, 3668, 3665, 3662, 3659, 3656, 3652, 3649, 3646,
            3643, 3639, 3636, 3633, 3629, 3626, 3623, 3619, 3616, 3613, 3609, 3606, 3603, 3599, 3596, 3592, 3589,
            3585, 3582, 3578, 3575, 3571, 3568, 3564, 3561, 3557, 3554, 3550, 3547, 3543, 3540, 3536, 3532, 3529,
            3525, 3521, 3518, 3514, 3510, 3507, 3503, 3499, 3496, 3492, 3488, 3484, 3481, 3477, 3473, 3469, 3466,
            3462, 3458, 3454, 3450, 3446, 3442, 3439, 3435, 3431, 3427, 3423, 3419, 3415, 3411, 3407, 3403, 3399,
            3395, 3391, 3387, 3383, 3379, 3375, 3371, 3367, 3363, 3359, 3355, 3351, 3347, 3342, 3338, 3334, 3330,
            3326, 3322, 3317, 3313, 3309, 3305, 3301, 3296, 3292, 3288, 3284, 3279, 3275, 3271, 3266, 3262, 3258,
            3253, 3249, 3245, 3240, 3236, 3232, 3227, 3223, 3218, 3214, 3210, 3205, 3201, 3196, 3192, 3187, 3183,
            3178, 3174, 3169, 3165, 3160, 3156, 3151, 3146, 3142, 3137, 3133, 3128, 3123, 3119, 3114, 3109, 3105,
            3100, 3095, 3091, 3086, 3081, 3077, 3072, 3067, 3062, 3058, 3053, 3048, 3043, 3039, 3034, 3029, 3024,
            3019, 3015, 3010, 3005, 3000, 2995, 2990, 2985, 2980, 2976, 2971, 2966, 2961, 2956, 2951, 2946, 2941,
            2936, 2931, 2926, 2921, 2916, 2911, 2906, 2901, 2896, 2891, 2886, 2881, 2876, 2870, 2865, 2860, 2855,
            2850, 2845, 2840, 2835, 2829, 2824, 2819, 2814, 2809, 2803, 2798, 2793, 2788, 2782, 2777, 2772, 2767,
            2761, 2756, 2751, 2746, 2740, 2735, 2730, 2724, 2719, 2714, 2708, 2703, 2697, 2692, 2687, 2681, 2676,
            2670, 2665, 2660, 2654, 2649, 2643, 2638, 2632, 2627, 2621, 2616, 2610, 2605, 2599, 2594, 2588, 2583,
            2577, 2572, 2566, 2560, 2555, 2549, 2544, 2538, 2533, 2527, 2521, 2516, 2510, 2504, 2499, 2493, 2487,
            2482, 2476, 2470, 2465, 2459, 2453, 2447, 2442, 2436, 2430, 2424, 2419, 2413, 2407, 2401, 2395, 2390,
            2384, 2378, 2372, 2366, 2361, 2355, 2349, 2343, 2337, 2331, 2325, 2319, 2314, 2308, 2302, 2296, 2290,
            2284, 2278, 2272, 2266, 2260, 2254, 2248, 2242, 2236, 2230, 2224, 2218, 2212, 2206, 2200, 2194, 2188,
            2182, 2176, 2170, 2164, 2158, 2152, 2146, 2140, 2134, 2127, 2121, 2115, 2109, 2103, 2097, 2091, 2085,
            2078, 2072, 2066, 2060, 2054, 2047, 2041, 2035, 2029, 2023, 2016, 2010, 2004, 1998, 1992, 1985, 1979,
            1973, 1966, 1960, 1954, 1948, 1941, 1935, 1929, 1922, 1916, 1910, 1903, 1897, 1891, 1884, 1878, 1872,
            1865, 1859, 1853, 1846, 1840, 1834, 1827, 1821, 1814, 1808, 1801, 1795, 1789, 1782, 1776, 1769, 1763,
            1756, 1750, 1743, 1737, 1731, 1724, 1718, 1711, 1705, 1698, 1692, 1685, 1679, 1672, 1665, 1659, 1652,
            1646, 1639, 1633, 1626, 1620, 1613, 1607, 1600, 1593, 1587, 1580, 1574, 1567, 1560, 1554, 1547, 1541,
            1534, 1527, 1521, 1514, 1507, 1501, 1494, 1487, 1481, 1474, 1467, 1461, 1454, 1447, 1441, 1434, 1427,
            1421, 1414, 1407, 1400, 1394, 1387, 1380, 1374, 1367, 1360, 1353, 1347, 1340, 1333, 1326, 1320, 1313,
            1306, 1299, 1292, 1286, 1279, 1272, 1265, 1258, 1252, 1245, 1238, 1231, 1224, 1218, 1211, 1204, 1197,
            1190, 1183, 1177, 1170, 1163, 1156, 1149, 1142, 1135, 1129, 1122, 1115, 1108, 1101, 1094, 1087, 1080,
            1073, 1067, 1060, 1053, 1046, 1039, 1032, 1025, 1018, 1011, 1004, 997, 990, 983, 977, 970, 963, 956,
            949, 942, 935, 928, 921, 914, 907, 900, 893, 886, 879, 872, 865, 858, 851, 844, 837, 830, 823, 816,
            809, 802, 795, 788, 781, 774, 767, 760, 753, 746, 739, 732, 725, 718, 711, 704, 697, 690, 683, 676,
            668, 661, 654, 647, 640, 633, 626, 619, 612, 605, 598, 591, 584, 577, 570, 562, 555, 548, 541, 534,
            527, 520, 513, 506, 499, 492, 484, 477, 470, 463, 456, 449, 442, 435, 428, 421, 413, 406, 399, 392,
            385, 378, 371, 364, 356, 349, 342, 335, 328, 321, 314, 307, 299, 292, 285, 278, 271, 264, 257, 250,
            242, 235, 228, 221, 214, 207, 200, 192, 185, 178, 171, 164, 157, 150, 142, 135, 128, 121, 114, 107,
            100, 92, 85, 78, 71, 64, 57, 50, 42, 35, 28, 21, 14, 7, 0, 0};

    /**
     * Returns the name at the head of the resume record in store "gs", the store saveGameState
     * writes. Returns "" when that store has no records, when its length byte is zero, or when any
     * step throws. Opening with create set leaves an empty store behind when there was none.
     */
    public final String getOpponentName(PoolCanvas c) {
        try {
            // Opening with create set means a missing store is created rather than raising an
            // exception.
            this.gameStateStore = RecordStore.openRecordStore("gs", true);
            if (this.gameStateStore.getNumRecords() == 0) {
                this.gameStateStore.closeRecordStore();
                System.out.println("No resume stored");
                return "";
            } else {
                // getRecord returns a new array sized to the record, which replaces the 612-byte
                // buffer.
                this.gameStateBuffer = this.gameStateStore.getRecord(1);
                // A zero length byte marks a cleared resume; see saveGameState with mode == 2.
                if (this.gameStateBuffer[0] != 0) {
                    int pos = 0;
                    // The length byte is signed, so a value of 128 or more reads negative. new
                    // char[length] then throws, and the catch returns "".
                    int length = this.gameStateBuffer[pos++];
                    this.chars = new char[length];

                    // Copies from byte 1 on; pos advances in the loop header and i in the body.
                    // Bytes widen with sign extension, so only chars 0..127 come back as written.
                    for (int i = 0; i < length; pos++) {
                        this.chars[i] = (char) this.gameStateBuffer[pos];
                        ++i;
                    }

                    this.gameStateStore.closeRecordStore();
                    // The returned name is the string stored by fillGameState from playerNames[1],
                    // restored char by char.
                    return String.valueOf(this.chars);
                } else {
                    this.gameStateStore.closeRecordStore();
                    return "";
                }
            }
        } catch (Exception e) {
            // Any failure, including a failure to open the store, gives "", the same answer as no
            // resume.
            return "";
        }
    }

    /**
     * Resets the profile flag, the player's money and every team's money to 100, then deletes the
     * name, team and resume stores. The stores "hstable", "lang" and "char" are not deleted, so
     * high scores, language and character survive.
     */
    public final void clearSaves(PoolCanvas c) {
        try {
            PoolCanvas.hasProfile = false;
            // Only money[0] is reset here; other entries of money are left as they are.
            PoolCanvas.money[0] = 100;

            for (int i = 0; i < PoolCanvas.teamMoney.length; ++i) {
                PoolCanvas.teamMoney[i] = 100;
            }

            // The next saveNames, saveTeams or saveGameState call finds an empty store and writes
            // fresh data instead of loading.
            String[] stores = {"name", "teams", "gs"};
            for (int i = 0; i < stores.length; ++i) {
                // A store that is missing does not keep the next ones.
                try {
                    RecordStore.deleteRecordStore(stores[i]);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns whether the named store has at least one record. Because the store is opened with
     * create set, asking about a missing store leaves an empty one behind.
     */
    public final boolean hasRecord(String storeName) {
        try {
            this.store = RecordStore.openRecordStore(storeName, true);
            if (this.store.getNumRecords() == 0) {
                this.store.closeRecordStore();
                return false;
            } else {
                this.store.closeRecordStore();
                return true;
            }
        } catch (Exception e) {
            // When opening or counting throws, the answer is true, as though a record existed.
            return true;
        }
    }

    /**
     * Team record: ten entries, each a length byte, the name's one-byte chars, a sprite byte and
     * 3-byte money. Loads when a record exists and mode != 1; otherwise writes the current teams.
     */
    public final void saveTeams(PoolCanvas c, int mode) {
        // pos runs on through all ten entries, so each entry starts where the previous one ended.
        int pos = 0;
        try {
            this.store = RecordStore.openRecordStore("teams", true);
            // A record is loaded only when one exists and mode != 1; mode == 1 forces the current
            // teams to be written.
            if (this.store.getNumRecords() != 0 && mode != 1) {
                // The record is copied into the shared 512-byte recordBuffer, which loadHighScores
                // also writes in full.
                this.store.getRecord(1, this.recordBuffer, 0);

                for (int team = 0; team < 10; ++team) {
                    // readString puts the name in teamNames[team] and returns the offset just past
                    // its chars.
                    pos = this.readString(c, this.recordBuffer, pos, PoolCanvas.teamNames, team);
                    // rankTable[team] is the sprite index drawTeams multiplies by 4 to read
                    // spriteData.
                    PoolCanvas.rankTable[team] = this.recordBuffer[pos++];
                    // Money is read as an unsigned 24-bit value, 0..16777215.
                    PoolCanvas.teamMoney[team] = this.readInt24(this.recordBuffer, pos);
                    pos += 3;
                }
            } else {
                for (int team = 0; team < 10; ++team) {
                    // writeString returns the offset past the name, so each entry's length follows
                    // its name's length.
                    pos = this.writeString(this.recordBuffer, PoolCanvas.teamNames[team], pos);
                    this.recordBuffer[pos++] = (byte) PoolCanvas.rankTable[team];
                    // writeInt24 keeps only the low 24 bits of the money value.
                    this.writeInt24(PoolCanvas.teamMoney[team], this.recordBuffer, pos);
                    pos += 3;
                }

                if (this.store.getNumRecords() == 0) {
                    // Only the first 150 bytes are stored. Ten entries with 10-char names fill
                    // exactly 10 * (1 + 10 + 1 + 3) = 150.
                    this.store.addRecord(this.recordBuffer, 0, 150);
                } else {
                    this.store.setRecord(1, this.recordBuffer, 0, 150);
                }
            }

            // Reached on both branches, so the store is closed after either a load or a save.
            this.store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Name record: a length byte, the chars of playerNames[0], a character byte and 3-byte money,
     * saved as 32 bytes. The name can therefore have at most 27 chars (27 + 5 = 32). Loads when a
     * record exists and mode != 1; otherwise writes.
     */
    public final void saveNames(PoolCanvas c, int mode) {
        int pos;
        try {
            this.store = RecordStore.openRecordStore("name", true);
            // As in saveTeams, a record is loaded only when one exists and mode != 1.
            if (this.store.getNumRecords() != 0 && mode != 1) {
                // Replaces nameBuffer with the record's own array.
                this.nameBuffer = this.store.getRecord(1);
                pos = this.readString(c, this.nameBuffer, 0, PoolCanvas.playerNames, 0);
                // displayNames[0] is kept in step with the loaded name.
                PoolCanvas.displayNames[0] = PoolCanvas.playerNames[0];
                // The character byte is read signed; the same value is also kept in the "char"
                // store by saveCharacter.
                PoolCanvas.playerCharacter = this.nameBuffer[pos++];
                // Money follows the character byte, so its offset depends on the name's length.
                PoolCanvas.money[0] = this.readInt24(this.nameBuffer, pos);
            } else {
                // Writes the name from offset 0, so whatever follows the money in nameBuffer is
                // left from earlier use.
                pos = this.writeString(this.nameBuffer, PoolCanvas.playerNames[0], 0);
                this.nameBuffer[pos++] = (byte) PoolCanvas.playerCharacter;
                this.writeInt24(PoolCanvas.money[0], this.nameBuffer, pos);
                if (this.store.getNumRecords() == 0) {
                    // Exactly 32 bytes are stored whatever the name length.
                    this.store.addRecord(this.nameBuffer, 0, 32);
                } else {
                    this.store.setRecord(1, this.nameBuffer, 0, 32);
                }
            }

            this.store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    // Little-endian unsigned 24-bit value.
    private int readInt24(byte[] b, int offset) {
        // Java bytes are signed, so each negative byte has 256 added to restore 0..255 before
        // shifting. Example: 0x10, 0x27, 0x00 gives 16 + 39 * 256 = 10000.
        int value = b[offset];
        if (value < 0) {
            value = 256 + b[offset];
        }

        int nextByte = b[offset + 1];
        if (nextByte < 0) {
            nextByte = 256 + nextByte;
        }

        value += nextByte << 8;
        nextByte = b[offset + 2];
        if (nextByte < 0) {
            nextByte = 256 + nextByte;
        }

        value += nextByte << 16;
        return value;
    }

    /**
     * Keeps bits 0..23 only. Example: 100 is written as 0x64, 0x00, 0x00, and -1 as 0xFF three
     * times, which readInt24 returns as 16777215.
     */
    private void writeInt24(int value, byte[] b, int offset) {
        b[offset] = (byte) (value & 255);
        b[offset + 1] = (byte) (value >> 8 & 255);
        b[offset + 2] = (byte) (value >> 16 & 255);
    }

    // Length-prefixed string, one byte per char.
    private int writeString(byte[] b, String s, int offset) {
        // chars is replaced here, so any earlier contents of the shared scratch array are lost.
        this.chars = s.toCharArray();
        b[offset++] = (byte) s.length();

        for (int i = 0; i < s.length(); ++i) {
            b[offset++] = (byte) this.chars[i];
        }

        return offset;
    }

    /**
     * Reads a string written by writeString into target[index] and returns the offset just past it.
     * offset advances in the loop header, i in the body.
     */
    private int readString(PoolCanvas c, byte[] b, int offset, String[] target, int index) {
        // The length byte is read signed. A stored length of 128 or more becomes negative, and the
        // array allocation then throws into the caller's catch.
        int length = b[offset++];
        this.chars = new char[length];

        for (int i = 0; i < length; ++offset) {
            // Chars widen from signed bytes, so only codes 0..127 come back as they were written.
            this.chars[i] = (char) b[offset];
            ++i;
        }

        // The string is stored into the caller's array slot rather than returned; the return value
        // is the next offset.
        target[index] = String.valueOf(this.chars);
        return offset;
    }

    /**
     * Loads the resume record when one exists and mode is neither 1 nor 2; otherwise writes it. mode
     * == 1 forces a write of the current state. mode == 2 writes a zero length byte, which
     * getOpponentName reads as no resume.
     */
    public final void saveGameState(PoolCanvas c, int mode) {
        try {
            // Shares the store "gs" with getOpponentName, which reads only the name at its head.
            this.gameStateStore = RecordStore.openRecordStore("gs", true);
            // mode 1 and mode 2 both skip the load and go to the write branch even when a record
            // exists.
            if (this.gameStateStore.getNumRecords() != 0 && mode != 1 && mode != 2) {
                // The buffer becomes the stored record's array, which fillGameState will later
                // write into.
                this.gameStateBuffer = this.gameStateStore.getRecord(1);
                int pos = 0;
                // Same signed length byte as in getOpponentName; 128 or more throws into the catch
                // and the state is left unloaded.
                int length = this.gameStateBuffer[pos++];
                this.chars = new char[length];

                for (int i = 0; i < length; ++pos) {
                    this.chars[i] = (char) this.gameStateBuffer[pos];
                    ++i;
                }

                // The stored name goes to playerNames[1], the slot fillGameState takes it from.
                PoolCanvas.playerNames[1] = String.valueOf(this.chars);
                // Each of the 16 single-byte fields is sign-extended, so values -128..127
                // round-trip unchanged.
                PoolCanvas.currentPlayer = this.gameStateBuffer[pos++];
                // turnPhase is stored twice, as field 2 and field 13. fillGameState writes the
                // same value to both, and the second read below overwrites this one.
                PoolCanvas.turnPhase = this.gameStateBuffer[pos++];
                c.currentFrame = this.gameStateBuffer[pos++];
                c.breakPhase = this.gameStateBuffer[pos++];
                c.foulCount = this.gameStateBuffer[pos++];
                PoolCanvas.gameMode = this.gameStateBuffer[pos++];
                c.firstPlayer = this.gameStateBuffer[pos++];
                c.shotCount = this.gameStateBuffer[pos++];
                PoolCanvas.ballInHand = this.gameStateBuffer[pos++];
                PoolCanvas.gameVariant = this.gameStateBuffer[pos++];
                // Only playerGroups[1] is part of the resume record.
                c.playerGroups[1] = this.gameStateBuffer[pos++];
                c.framesToWin = this.gameStateBuffer[pos++];
                PoolCanvas.turnPhase = this.gameStateBuffer[pos++];
                c.skillLevel = this.gameStateBuffer[pos++];
                PoolCanvas.placingCueBall = this.gameStateBuffer[pos++];
                PoolCanvas.opponentChoice = this.gameStateBuffer[pos++];
                // Each readInts call moves the offset on by 16 * 4 = 64 bytes, one int per ball.
                pos = this.readInts(this.gameStateBuffer, pos, 0, PoolCanvas.ballX, 16);
                pos = this.readInts(this.gameStateBuffer, pos, 0, PoolCanvas.ballY, 16);
                pos = this.readInts(this.gameStateBuffer, pos, 0, PoolCanvas.ballInPlay, 16);
                pos = this.readInts(this.gameStateBuffer, pos, 0, PoolCanvas.ballHitSide, 16);
                pos = this.readInts(this.gameStateBuffer, pos, 0, c.ballFlags, 16);
                // The offset after the last array is not needed, so the return value is dropped.
                this.readInts(this.gameStateBuffer, pos, 0, c.ballFlag, 16);
            } else {
                // mode 2 zeroes only the length byte; the rest of the buffer is saved as it
                // stands.
                if (mode == 2) {
                    this.gameStateBuffer[0] = 0;
                } else {
                    this.fillGameState(c);
                }

                if (this.gameStateStore.getNumRecords() == 0) {
                    // 600 bytes are saved; the data written by fillGameState ends well before that
                    // for short names.
                    this.gameStateStore.addRecord(this.gameStateBuffer, 0, 600);
                } else {
                    this.gameStateStore.setRecord(1, this.gameStateBuffer, 0, 600);
                }

                // Printed after either a fresh write or a cleared resume.
                System.out.println("Saving gs");
            }

            this.gameStateStore.closeRecordStore();
        } catch (Exception e) {
            // Failures are printed and otherwise ignored; the caller gets no signal.
            System.out.println(e.toString());
        }

    }

    /**
     * Writes the resume record: a length byte and the one-byte chars of playerNames[1], then 16
     * single-byte fields, then six arrays of 16 little-endian ints, one per ball. The order must
     * match the read branch of saveGameState field for field. With a 6-char name the data ends at
     * byte 1 + 6 + 16 + 6 * 64 = 407, inside the 600 bytes saved.
     */
    private void fillGameState(PoolCanvas c) {
        int pos = 0;
        // chars holds the name for the copy loop below; the length byte comes from the same
        // string.
        this.chars = PoolCanvas.playerNames[1].toCharArray();
        this.gameStateBuffer[pos++] = (byte) PoolCanvas.playerNames[1].length();

        // pos advances in the loop header and i in the body, so the name occupies bytes 1..length.
        for (int i = 0; i < PoolCanvas.playerNames[1].length(); ++pos) {
            this.gameStateBuffer[pos] = (byte) this.chars[i];
            ++i;
        }

        // Each cast keeps the low 8 bits, so only values -128..127 are read back unchanged.
        this.gameStateBuffer[pos++] = (byte) PoolCanvas.currentPlayer;
        this.gameStateBuffer[pos++] = (byte) PoolCanvas.turnPhase;
        this.gameStateBuffer[pos++] = (byte) c.currentFrame;
        this.gameStateBuffer[pos++] = (byte) c.breakPhase;
        this.gameStateBuffer[pos++] = (byte) c.foulCount;
        this.gameStateBuffer[pos++] = (byte) PoolCanvas.gameMode;
        this.gameStateBuffer[pos++] = (byte) c.firstPlayer;
        this.gameStateBuffer[pos++] = (byte) c.shotCount;
        this.gameStateBuffer[pos++] = (byte) PoolCanvas.ballInHand;
        this.gameStateBuffer[pos++] = (byte) PoolCanvas.gameVariant;
        this.gameStateBuffer[pos++] = (byte) c.playerGroups[1];
        this.gameStateBuffer[pos++] = (byte) c.framesToWin;
        // Second copy of turnPhase, matching the second read in saveGameState.
        this.gameStateBuffer[pos++] = (byte) PoolCanvas.turnPhase;
        this.gameStateBuffer[pos++] = (byte) c.skillLevel;
        this.gameStateBuffer[pos++] = (byte) PoolCanvas.placingCueBall;
        this.gameStateBuffer[pos++] = (byte) PoolCanvas.opponentChoice;
        // Each array takes 16 * 4 = 64 bytes, in the same order saveGameState reads them.
        pos = this.writeInts(this.gameStateBuffer, pos, 0, PoolCanvas.ballX, 16);
        pos = this.writeInts(this.gameStateBuffer, pos, 0, PoolCanvas.ballY, 16);
        pos = this.writeInts(this.gameStateBuffer, pos, 0, PoolCanvas.ballInPlay, 16);
        pos = this.writeInts(this.gameStateBuffer, pos, 0, PoolCanvas.ballHitSide, 16);
        pos = this.writeInts(this.gameStateBuffer, pos, 0, c.ballFlags, 16);
        this.writeInts(this.gameStateBuffer, pos, 0, c.ballFlag, 16);
    }

    /**
     * Language record: 4 bytes, of which only byte 0 is used. Loads when a record exists and mode !=
     * 1; otherwise writes.
     */
    public final void saveLanguage(PoolCanvas c, int mode) {
        // A fresh zeroed array on each call, so bytes 1..3 are always stored as 0.
        byte[] data = new byte[4];

        try {
            this.prefStore = RecordStore.openRecordStore("lang", true);
            if (this.prefStore.getNumRecords() != 0 && mode != 1) {
                // Only byte 0 of the stored record is read.
                c.babbleIndex = this.prefStore.getRecord(1)[0];
            } else {
                // babbleIndex is assigned to a byte element without a cast, so it is declared as a
                // byte.
                data[0] = c.babbleIndex;
                if (this.prefStore.getNumRecords() == 0) {
                    // addRecord on an empty store, setRecord on record 1 otherwise, the same
                    // pattern as the other save methods.
                    this.prefStore.addRecord(data, 0, 4);
                } else {
                    this.prefStore.setRecord(1, data, 0, 4);
                }
            }

            this.prefStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Character record: 4 bytes, of which only byte 0 is used. Loads when a record exists and mode
     * != 1; otherwise writes.
     */
    public final void saveCharacter(PoolCanvas c, int mode) {
        // Same 4-byte layout as saveLanguage, kept in its own store "char".
        byte[] data = new byte[4];

        try {
            this.prefStore = RecordStore.openRecordStore("char", true);
            if (this.prefStore.getNumRecords() != 0 && mode != 1) {
                // The byte is sign-extended, so a character index above 127 would come back
                // negative.
                PoolCanvas.playerCharacter = this.prefStore.getRecord(1)[0];
            } else {
                // The cast keeps the low 8 bits of playerCharacter.
                data[0] = (byte) PoolCanvas.playerCharacter;
                if (this.prefStore.getNumRecords() == 0) {
                    this.prefStore.addRecord(data, 0, 4);
                } else {
                    this.prefStore.setRecord(1, data, 0, 4);
                }
            }

            this.prefStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Loads the high-score record, or writes it when none exists or mode == 1. Layout: 8 names of
     * exactly 10 chars (bytes 0..79), 8 little-endian ints (80..111), progressLevel (112), then
     * progressTotal as 3 little-endian bytes (113..115). The record is saved as 512 bytes.
     */
    public final void loadHighScores(PoolCanvas c, int mode) {
        // nextByte holds one unsigned byte at a time while progressTotal is rebuilt.
        int nextByte = 0;
        int pos = 0;
        // Reused for each row, so every name read is exactly 10 chars, padding included.
        char[] nameChars = new char[10];

        try {
            // The store "hstable" is not deleted by clearSaves, so the table outlives a profile
            // reset.
            this.highScoreStore = RecordStore.openRecordStore("hstable", true);
            if (this.highScoreStore.getNumRecords() != 0 && mode != 1) {
                // Replaces recordBuffer, the array saveTeams also copies into.
                this.recordBuffer = this.highScoreStore.getRecord(1);

                for (int row = 0; row < 8; ++row) {
                    // pos runs on across all 8 names and ends at 80, where the scores begin.
                    for (int i = 0; i < 10; ++pos) {
                        nameChars[i] = (char) this.recordBuffer[pos];
                        ++i;
                    }

                    // Names keep their space padding, so they stay 10 chars long in playerNames.
                    this.playerNames[row] = String.valueOf(nameChars);
                }

                // Reads the 8 scores from bytes 80..111; pos comes back as 112.
                pos = this.readInts(this.recordBuffer, pos, 0, this.scores, 8);
                // progressLevel is one signed byte.
                PoolCanvas.progressLevel = this.recordBuffer[pos];
                // progressTotal is rebuilt from three unsigned bytes, as readInt24 does. Example:
                // 0xE8, 0x03, 0x00 gives 232 + 3 * 256 = 1000.
                PoolCanvas.progressTotal = this.recordBuffer[pos + 1];
                if (PoolCanvas.progressTotal < 0) {
                    PoolCanvas.progressTotal = 256 + PoolCanvas.progressTotal;
                }

                nextByte = this.recordBuffer[pos + 2];
                if (nextByte < 0) {
                    nextByte = 256 + nextByte;
                }

                PoolCanvas.progressTotal += nextByte << 8;
                nextByte = this.recordBuffer[pos + 3];
                if (nextByte < 0) {
                    nextByte = 256 + nextByte;
                }

                PoolCanvas.progressTotal += nextByte << 16;
                this.highScoreStore.closeRecordStore();
            } else {
                for (int row = 0; row < 8; ++row) {
                    // Exactly 10 chars are stored: shorter names are padded with spaces, as the
                    // defaults are.
                    char[] storedChars = new StringBuffer().append(this.playerNames[row]).append("          ").toString().toCharArray();

                    // pos runs on across rows, so row r's name fills bytes 10r..10r + 9.
                    for (int i = 0; i < 10; ++pos) {
                        this.recordBuffer[pos] = (byte) storedChars[i];
                        ++i;
                    }
                }

                // Writes bytes 80..111 and returns 112.
                pos = this.writeInts(this.recordBuffer, pos, 0, this.scores, 8);
                this.recordBuffer[pos++] = (byte) PoolCanvas.progressLevel;
                this.recordBuffer[pos++] = (byte) (PoolCanvas.progressTotal & 255);
                this.recordBuffer[pos++] = (byte) (PoolCanvas.progressTotal >> 8 & 255);
                // The last progress byte is at pos without increment, so the layout ends at byte
                // 115.
                this.recordBuffer[pos] = (byte) (PoolCanvas.progressTotal >> 16 & 255);
                if (this.highScoreStore.getNumRecords() == 0) {
                    // All 512 bytes are saved; bytes from 116 on keep whatever the buffer held
                    // before.
                    this.highScoreStore.addRecord(this.recordBuffer, 0, 512);
                } else {
                    this.highScoreStore.setRecord(1, this.recordBuffer, 0, 512);
                }
                this.highScoreStore.closeRecordStore();
            }

        } catch (Exception e) {
        }
    }

    // Writes count ints as little-endian 32-bit values.
    private int writeInts(byte[] b, int pos, int base, int[] values, int count) {
        // base is a fixed extra offset added to every index. The method returns pos advanced 4 bytes
        // per int. Example: 2400 is written as 0x60, 0x09, 0x00, 0x00.
        for (int i = 0; i < count; pos += 4) {
            b[pos + base] = (byte) (values[i] & 255);
            b[pos + base + 1] = (byte) (values[i] >> 8 & 255);
            b[pos + base + 2] = (byte) (values[i] >> 16 & 255);
            b[pos + base + 3] = (byte) (values[i] >> 24 & 255);
            ++i;
        }

        return pos;
    }

    /**
     * Mirror of writeInts with the same base and pos handling, returning pos advanced 4 bytes per
     * int.
     */
    private int readInts(byte[] b, int pos, int base, int[] values, int count) {
        for (int i = 0; i < count; pos += 4) {
            // Each byte is read signed and corrected to 0..255 before it is shifted into place.
            values[i] = b[pos + base];
            if (values[i] < 0) {
                values[i] = 256 + values[i];
            }

            int nextByte = b[pos + base + 1];
            if (nextByte < 0) {
                nextByte = 256 + nextByte;
            }

            values[i] += nextByte << 8;
            nextByte = b[pos + base + 2];
            if (nextByte < 0) {
                nextByte = 256 + nextByte;
            }

            values[i] += nextByte << 16;
            nextByte = b[pos + base + 3];
            if (nextByte < 0) {
                nextByte = 256 + nextByte;
            }

            // The top byte shifted by 24 restores the sign bit. Example: 0x60, 0x09, 0x00, 0x00
            // gives 96 + 9 * 256 = 2400, and four 0xFF bytes give -1.
            values[i] += nextByte << 24;
            ++i;
        }

        return pos;
    }

    /**
     * Draws up to 8 rows from topScores. It stops at the first entry that has no ';' or no
     * newline after its start. Rows are 20 px apart and shifted by yOffset. Screens wider than 176 px
     * move the list 30 px right and 40 px down.
     */
    public final void drawHighScores(PoolCanvas c, Graphics g, int yOffset) {
        // Rows are 20 px apart starting at y = 36.
        int rowHeight = 20;
        int xShift = 0;
        int yShift = 0;
        // Screens up to 176 px wide keep both shifts at 0.
        if (PoolCanvas.screenWidth > 176) {
            xShift = 30;
            yShift = 40;
        }

        c.drawFrame(g, 0, 1);
        // When topScoresStep is 0, the list is not drawn and a single text line is shown instead.
        if (PoolCanvas.topScoresStep == 0) {
            PoolCanvas.drawCenteredText(g, c.getBabbleWord(PoolCanvas.textNoScores), PoolCanvas.centerY - 20, 0, PoolCanvas.screenHeight);
        } else {
            // Entries are "score;name\n".
            int pos = 0;

            for (int row = 0; row < 8; ++row) {
                // Both searches start at pos, the start of the current entry.
                int semicolon = PoolCanvas.topScores.indexOf(';', pos);
                int newline = PoolCanvas.topScores.indexOf('\n', pos);
                // Fewer than 8 complete entries simply draw fewer rows.
                if (semicolon == -1 || newline == -1) {
                    break;
                }

                // Rank label "1." to "8." at x = 14.
                PoolCanvas.drawText(g, new StringBuffer().append("").append(row + 1).append(".").toString(), 14 + xShift, 36 + row * rowHeight + yOffset + yShift, 0, PoolCanvas.screenHeight);
                // The name is the text between the ';' and the newline. Example: with "500;AB\n"
                // at pos 0, the ';' is at 3 and the newline at 6, so the name is "AB".
                String name = PoolCanvas.topScores.substring(semicolon + 1, newline);
                // Names longer than 10 chars show their first 10 chars followed by ".".
                if (name.length() > 10) {
                    name = new StringBuffer().append(name.substring(0, 10)).append(".").toString();
                }

                PoolCanvas.drawText(g, name, 34 + xShift, 36 + row * rowHeight + yOffset + yShift, 0, PoolCanvas.screenHeight);
                // The score is the text from pos up to the ';', shown after "$"; in the example
                // above, "$500".
                PoolCanvas.drawText(g, new StringBuffer().append("$").append(PoolCanvas.topScores.substring(pos, semicolon)).toString(), 120 + xShift, 36 + row * rowHeight + yOffset + yShift, 0, PoolCanvas.screenHeight);
                // Moves to the char after the newline, where the next entry starts.
                pos = newline + 1;
            }
        }

    }

    /**
     * Draws the two slots of teamCursor, indices 2 * page and 2 * page + 1. A name of "#" marks an
     * empty slot. spriteData holds four ints per sprite: source x, source y, width, height.
     */
    public final void drawTeams(PoolCanvas c, Graphics g, int cursorPage) {
        // Images are loaded before chrsImage is drawn from.
        c.loadImages();
        int pageY = 0;
        int pairSide = 0;
        // page starts at the cursor page; cursorPage is compared against it for the blinking
        // frame.
        int page = PoolCanvas.teamCursor;
        // Top of the page frame and of the header text line.
        int frameTop = 31;
        // Sprite bottoms and team names share this y, 20 px below screen centre.
        int baseY = PoolCanvas.screenHeight / 2 + 20;

        // Visits slots 2 * teamCursor and 2 * teamCursor + 1.
        for (int slot = PoolCanvas.teamCursor << 1; slot < (PoolCanvas.teamCursor << 1) + 2; ++slot) {
            // spriteData holds four ints per sprite, so rankTable[slot] << 2 is that sprite's
            // first entry.
            int spriteWidth = c.spriteData[(PoolCanvas.rankTable[slot] << 2) + 2];
            int spriteHeight = c.spriteData[(PoolCanvas.rankTable[slot] << 2) + 3];
            // Default placement centres the name on the full screen width; the pair layout below
            // overrides it.
            int textX = (PoolCanvas.screenWidth - PoolCanvas.measureText(PoolCanvas.teamNames[slot])) / 2;
            // Both slots filled: lay the pair out side by side.
            if (PoolCanvas.teamNames[page << 1].compareTo("#") != 0 && PoolCanvas.teamNames[(page << 1) + 1].compareTo("#") != 0 && pairSide == 0) {
                // pairSide steps 1 -> 2 -> 0, so the first slot is centred in the left half and the
                // second in the right. On a 176 px screen a 40 px sprite sits at (88 - 40) / 2 =
                // 24 and at 88 + 24 = 112.
                pairSide = 1;
            }

            int spriteX;
            if (pairSide > 0) {
                if (pairSide == 1) {
                    spriteX = ((PoolCanvas.screenWidth >> 1) - spriteWidth) / 2;
                    textX = ((PoolCanvas.screenWidth >> 1) - PoolCanvas.measureText(PoolCanvas.teamNames[slot])) / 2;
                    ++pairSide;
                } else {
                    spriteX = ((PoolCanvas.screenWidth >> 1) - spriteWidth) / 2 + (PoolCanvas.screenWidth >> 1);
                    textX = ((PoolCanvas.screenWidth >> 1) - PoolCanvas.measureText(PoolCanvas.teamNames[slot])) / 2 + (PoolCanvas.screenWidth >> 1);
                    pairSide = 0;
                }
            } else {
                // A lone team, or a page with an empty slot, centres the sprite on the full width.
                spriteX = (PoolCanvas.screenWidth - spriteWidth) / 2;
            }

            // Clips to the sprite's box, moved by transitionX, so only that sprite's part of
            // chrsImage shows.
            g.setClip(spriteX + PoolCanvas.transitionX, baseY + pageY - spriteHeight, spriteWidth, spriteHeight);
            // A "#" slot draws no sprite and no name.
            if (PoolCanvas.teamNames[slot].compareTo("#") != 0) {
                // The image is offset by the sprite's source x and y so its source rectangle lands
                // exactly in the clip.
                g.drawImage(c.chrsImage, spriteX - c.spriteData[PoolCanvas.rankTable[slot] << 2] + PoolCanvas.transitionX, baseY - c.spriteData[(PoolCanvas.rankTable[slot] << 2) + 1] + pageY - spriteHeight, 0);
                g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);
                PoolCanvas.drawText(g, PoolCanvas.teamNames[slot], textX + PoolCanvas.transitionX, baseY + pageY, 0, PoolCanvas.screenHeight);
            }

            // The clip is reset whether or not the slot was drawn.
            g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);
            // && binds before ||. The frame blinks on 2 of every 4 frames when cursorPage names this
            // page, and stays on when the selected team is this page's first slot.
            if (cursorPage == page && (PoolCanvas.cursorBlink & 3) < 2 || PoolCanvas.selectedTeams[0] == page << 1) {
                // White outer rectangle, then a blue one 1 px inside, drawn inside the page frame.
                g.setColor(16777215);
                g.drawRect(1 + PoolCanvas.transitionX, frameTop, PoolCanvas.screenWidth - 3, PoolCanvas.screenHeight - frameTop - frameTop);
                g.setColor(255);
                g.drawRect(2 + PoolCanvas.transitionX, frameTop + 1, PoolCanvas.screenWidth - 5, PoolCanvas.screenHeight - frameTop - frameTop);
            }

            // The header with team number and money is drawn only on the even slot, so once per
            // page.
            if (PoolCanvas.teamNames[page << 1].compareTo("#") != 0) {
                if ((slot & 1) == 0) {
                    PoolCanvas.drawCenteredText(g, new StringBuffer().append(c.getBabbleWord(PoolCanvas.teamText)).append(page + 1).append("   ").append(c.getBabbleWord(PoolCanvas.textMoney)).append(PoolCanvas.teamMoney[slot]).toString(), frameTop + pageY, 0, PoolCanvas.screenHeight);
                }
            } else {
                // When the page's first slot is "#", the empty-slot text is drawn for both slots.
                PoolCanvas.drawCenteredText(g, c.getBabbleWord(PoolCanvas.textEmptySlot), frameTop + pageY, 0, PoolCanvas.screenHeight);
            }

            // After the odd slot, pageY moves a screen height down and page advances.
            if ((slot & 1) == 1) {
                pageY += PoolCanvas.screenHeight;
                ++page;
            }
        }

        // Leaves the full-screen clip for later drawing.
        g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);
    }

    /**
     * Draws the 8 local high scores in rows 60 px apart, shifted by scroll. The layout is scaled from
     * a 176 x 208 reference, so x = 30 becomes 30 * 240 / 176 = 40 on a 240 px screen.
     */
    public final void drawRanking(PoolCanvas c, Graphics g, int scroll) {
        c.loadImages();
        // Frame style 1 is used outside a game and outside the after-match screen; style 0
        // otherwise.
        if (c.inGame != 1 && c.afterMatch != 1) {
            c.drawFrame(g, 1, 1);
        } else {
            c.drawFrame(g, 0, 1);
        }

        // Rows 60 px apart, sprites kept between y = 30 and screenHeight - 20.
        int rowHeight = 60;
        int top = 30;
        int bottomMargin = 20;

        for (int row = 0; row < 8; ++row) {
            // Top of this row's sprite. Row 0 sits at 40, and scroll moves all rows together.
            int clipY = 40 + row * rowHeight + scroll;
            int clipHeight = c.spriteData[(this.characters[row] << 2) + 3];
            boolean clipped = false;
            // A sprite crossing the top limit is trimmed. Example: clipY 10 gives clipHeight minus
            // 20 and clipY 30, with the image drawn 20 px higher so its lower part shows.
            if (clipY < top) {
                clipHeight -= top - clipY;
                clipY = top;
                clipped = true;
            }

            // Trims at the bottom limit; the height can reach zero or below, and then nothing of
            // the sprite is visible.
            if (clipY + clipHeight > PoolCanvas.screenHeight - bottomMargin) {
                clipHeight = PoolCanvas.screenHeight - bottomMargin - clipY;
            }

            // x = 30 scaled to the screen width.
            g.setClip(30 * PoolCanvas.screenWidth / 176, clipY, c.spriteData[(this.characters[row] << 2) + 2], clipHeight);
            if (clipped) {
                // Shifts the image up by the trimmed amount so the visible part is the sprite's
                // bottom.
                g.drawImage(c.chrsImage, 30 * PoolCanvas.screenWidth / 176 - c.spriteData[this.characters[row] << 2], clipY - c.spriteData[(this.characters[row] << 2) + 1] - (c.spriteData[(this.characters[row] << 2) + 3] - clipHeight), 0);
            } else {
                g.drawImage(c.chrsImage, 30 * PoolCanvas.screenWidth / 176 - c.spriteData[this.characters[row] << 2], clipY - c.spriteData[(this.characters[row] << 2) + 1], 0);
            }

            g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);
            // Text y is 76 scaled from the 208 px reference plus the row offset; on a 208 px
            // screen row 0 is at 76 + scroll. The last two arguments give the allowed band from 30
            // to screenHeight - 20.
            PoolCanvas.drawText(g, new StringBuffer().append("").append(row + 1).append(".").toString(), 14 * PoolCanvas.screenWidth / 176, 76 * PoolCanvas.screenHeight / 208 + row * rowHeight + scroll, top, PoolCanvas.screenHeight - bottomMargin - top);
            // Names are drawn as stored, with their padding.
            PoolCanvas.drawText(g, this.playerNames[row], 34 * PoolCanvas.screenWidth / 176, 76 * PoolCanvas.screenHeight / 208 + row * rowHeight + scroll, top, PoolCanvas.screenHeight - bottomMargin - top);
            // Scores are shown after "$" at x = 120 scaled.
            PoolCanvas.drawText(g, new StringBuffer().append("$").append(this.scores[row]).toString(), 120 * PoolCanvas.screenWidth / 176, 76 * PoolCanvas.screenHeight / 208 + row * rowHeight + scroll, top, PoolCanvas.screenHeight - bottomMargin - top);
        }

        g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);
    }

    /**
     * Places score for name at the first slot it strictly beats. Lower rows shift down, the
     * eighth drops off, the slot is kept in insertIndex, and the table is saved through
     * loadHighScores(c, 1). A tie goes below the existing score, and a score not above the eighth
     * changes nothing. Example: 1000 lands at index 3, 960 moves to 4 and 10 drops off.
     */
    public final void addHighScore(PoolCanvas c, String name, int score) {
        // Scans from the best row, so the first row the score strictly beats is the insertion
        // point.
        for (int slot = 0; slot < 8; ++slot) {
            if (score > this.scores[slot]) {
                this.insertIndex = slot;

                // Copies from the bottom up so each row is moved before it is overwritten; row 7's
                // old entry is lost.
                for (int i = 7; i > slot; --i) {
                    this.playerNames[i] = this.playerNames[i - 1];
                    this.scores[i] = this.scores[i - 1];
                }

                this.scores[slot] = score;
                this.playerNames[slot] = name;
                // mode 1 forces loadHighScores to write the updated table instead of loading over
                // it.
                this.loadHighScores(c, 1);
                return;
            }
        }

    }

    /**
     * Paints the in-game HUD each frame and advances its timers. In order it draws the keypad
     * guide, the two popup labels, the potted-ball list, the online taunt and wait panel, the
     * notice and turn panels, the power and spin gauges, the pocket diagram, the two portraits and
     * the chat bubble. Some states return early and skip the later parts.
     */
    static final void drawHud(PoolCanvas c, Graphics g) {
        // Top of both portraits and of the indicators drawn beside them.
        int portraitY = 6;
        // Groups of six: two key codes, then x, y, w, h of the highlight.
        int[] keypadRects = new int[]{-1, 50, 18, 0, 15, 8, -4, 54, 37, 12, 13, 12, -2, 56, 17, 33, 16, 8, -3, 52, 0, 12, 13, 12};
        // Same six-int layout for the second keypad style, with larger highlight boxes.
        int[] keypadRectsAlt = new int[]{-1, 50, 18, 0, 12, 13, -4, 54, 36, 19, 13, 13, -2, 56, 18, 38, 12, 13, -3, 52, 0, 19, 13, 13};
        // The keypad guide shows only with no shot being set up, on the player's turn or with ball
        // in hand, no ball moving, and spin and potted list closed.
        if (PoolCanvas.shotSetup == 0 && (PoolCanvas.currentPlayer == 0 || PoolCanvas.ballInHand == 1) && PoolCanvas.activeBalls == 0 && c.spinSetting == 0 && c.pottedListShown == 0) {
            // Layout 0 shows a 51 x 41 area from the left of modesImage.
            if (c.keypadLayout == 0) {
                g.setClip(2, PoolCanvas.screenHeight - 65, 51, 41);
                g.drawImage(c.modesImage, 2, PoolCanvas.screenHeight - 65, 0);

                // A highlight is drawn for each rectangle whose key codes include the current key,
                // clipped to that rectangle.
                for (int rect = 0; rect < keypadRects.length; rect += 6) {
                    if (c.keyCode == keypadRects[rect] || c.keyCode == keypadRects[rect + 1]) {
                        g.setClip(2 + keypadRects[rect + 2], PoolCanvas.screenHeight - 65 + keypadRects[rect + 3], keypadRects[rect + 4], keypadRects[rect + 5]);
                        // Drawing modesImage 50 px further left shows the lit copy of the guide in
                        // the same place.
                        g.drawImage(c.modesImage, -50, PoolCanvas.screenHeight - 65, 0);
                    }
                }
            } else {
                // The alternate guide starts 98 px into modesImage, and its lit copy 147 px in.
                g.setClip(4, PoolCanvas.screenHeight - 70, 49, 51);
                g.drawImage(c.modesImage, -98, PoolCanvas.screenHeight - 70, 0);

                for (int rect = 0; rect < keypadRectsAlt.length; rect += 6) {
                    if (c.keyCode == keypadRectsAlt[rect] || c.keyCode == keypadRectsAlt[rect + 1]) {
                        g.setClip(4 + keypadRectsAlt[rect + 2], PoolCanvas.screenHeight - 70 + keypadRectsAlt[rect + 3], keypadRectsAlt[rect + 4], keypadRectsAlt[rect + 5]);
                        g.drawImage(c.modesImage, -147, PoolCanvas.screenHeight - 70, 0);
                    }
                }
            }
        }

        // Reset after the guide clips.
        g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);

        // Slot 0 labels grow from the left edge and slot 1 labels are right-aligned.
        for (int slot = 0; slot < 2; ++slot) {
            if (PoolCanvas.pendingText[slot] > 0) {
                if (slot == 0) {
                    // A box 1 px up and right is filled first, then the main box, then the text.
                    g.setColor(16744576);
                    g.fillRect(4, PoolCanvas.screenHeight - PoolCanvas.pendingOffset[slot] - 1, PoolCanvas.measureText(c.getBabbleWord(PoolCanvas.pendingText[slot])) + 2, 14);
                    g.setColor(16736256);
                    g.fillRect(3, PoolCanvas.screenHeight - PoolCanvas.pendingOffset[slot], PoolCanvas.measureText(c.getBabbleWord(PoolCanvas.pendingText[slot])) + 2, 14);
                    c.drawColoredText(g, c.getBabbleWord(PoolCanvas.pendingText[slot]), 4, PoolCanvas.screenHeight - PoolCanvas.pendingOffset[slot] - 1, 33023);
                } else {
                    g.setColor(16744576);
                    g.fillRect(PoolCanvas.screenWidth - PoolCanvas.measureText(c.getBabbleWord(PoolCanvas.pendingText[slot])) - 6, PoolCanvas.screenHeight - PoolCanvas.pendingOffset[slot] - 1, PoolCanvas.measureText(c.getBabbleWord(PoolCanvas.pendingText[slot])) + 2, 14);
                    g.setColor(16736256);
                    g.fillRect(PoolCanvas.screenWidth - PoolCanvas.measureText(c.getBabbleWord(PoolCanvas.pendingText[slot])) - 5, PoolCanvas.screenHeight - PoolCanvas.pendingOffset[slot], PoolCanvas.measureText(c.getBabbleWord(PoolCanvas.pendingText[slot])) + 2, 14);
                    c.drawColoredText(g, c.getBabbleWord(PoolCanvas.pendingText[slot]), PoolCanvas.screenWidth - PoolCanvas.measureText(c.getBabbleWord(PoolCanvas.pendingText[slot])) - 4, PoolCanvas.screenHeight - PoolCanvas.pendingOffset[slot] - 1, 33023);
                }

                // Timer runs once per painted frame. The label rises 2 px per frame to 14 px
                // during the first 20 frames, sinks 1 px per frame after frame 80, and is cleared
                // at 100. Example: the rise reaches 14 after 7 frames.
                ++PoolCanvas.popupTimer[slot];
                if (PoolCanvas.popupTimer[slot] < 20 && PoolCanvas.pendingOffset[slot] < 14) {
                    PoolCanvas.pendingOffset[slot] += 2;
                }

                if (PoolCanvas.popupTimer[slot] > 80 && PoolCanvas.pendingOffset[slot] > 0) {
                    --PoolCanvas.pendingOffset[slot];
                }

                // Clearing pendingText stops this slot from drawing until a new label is set.
                if (PoolCanvas.popupTimer[slot] >= 100) {
                    PoolCanvas.pendingText[slot] = 0;
                    PoolCanvas.popupTimer[slot] = 0;
                }
            }
        }

        int y;
        // The potted list shows only while no ball is moving.
        if (c.pottedListShown > 0 && PoolCanvas.activeBalls == 0) {
            int x = 4;
            y = 0;
            if (PoolCanvas.currentPlayer == 1) {
                // The list moves to the right edge on the opponent's turn.
                x = PoolCanvas.screenWidth - 34;
            }

            // Potted balls are listed in columns of 8: y steps 15 px, and at 120 the column moves
            // 15 px right. The list starts at x = 4, or at width - 34 when currentPlayer is 1.
            for (int ball = 0; ball < c.ballCount; ++ball) {
                if (PoolCanvas.ballInPlay[ball] > 0) {
                    // Each icon is 13 x 13, clipped out of ballIcons.
                    g.setClip(x, 62 + y, 13, 13);
                    // Ball i's own sprite sits at x = 39 + 13 * i in ballIcons, so ball 8 is at
                    // 143. Ball 0 uses 247, balls 1..7 share the sprite at 13, and balls above 8
                    // share the one at 26.
                    if (PoolCanvas.gameMode == 2 || ball == 8) {
                        g.drawImage(PoolCanvas.ballIcons, x - (39 + ball * 13), 62 + y, 0);
                    } else if (ball == 0) {
                        g.drawImage(PoolCanvas.ballIcons, x - 247, 62 + y, 0);
                    } else if (ball < 8) {
                        g.drawImage(PoolCanvas.ballIcons, x - 13, 62 + y, 0);
                    } else {
                        g.drawImage(PoolCanvas.ballIcons, x - 26, 62 + y, 0);
                    }

                    y += 15;
                    // At y = 120 the column is full after 8 icons.
                    if (y == 120) {
                        y = 0;
                        x += 15;
                    }
                }
            }

            g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);
        }

        // Taunts, the wait panel and the opponent character choice apply only while running or
        // finished.
        if (PoolCanvas.running || PoolCanvas.finished) {
            // A taunt fires on the player's turn when no message is showing and the cooldown is 0.
            if (PoolCanvas.autoPlayLocked && PoolCanvas.currentPlayer == 0 && PoolCanvas.messageShown == 0 && PoolCanvas.chatCooldown == 0) {
                PoolCanvas.chatIndex = PoolCanvas.logCount;
                // Math.abs of a remainder by 7 gives 0..6, one of seven texts from textTauntsBase.
                int taunt = Math.abs(c.random.nextInt() % 7);
                PoolCanvas.drawWrappedText(PoolCanvas.canvasGraphics, c.getBabbleWord(taunt + PoolCanvas.textTauntsBase), 10, 0, 16777215, 0);
                // The opponent's name is appended to the log, and chatIndex points at that new log
                // line.
                PoolCanvas.appendLog(PoolCanvas.playerNames[1]);
                PoolCanvas.messageShown = 1;
                PoolCanvas.messageTimer = PoolCanvas.messageDuration;
                // Next taunt waits 200..299 counted frames.
                PoolCanvas.chatCooldown = 200 + Math.abs(c.random.nextInt() % 100);
            }

            // The cooldown counts down only while the player is lined up to shoot and no message
            // shows.
            if (PoolCanvas.chatCooldown > 0 && PoolCanvas.activeBalls == 0 && PoolCanvas.currentPlayer == 0 && PoolCanvas.autoPlayLocked && PoolCanvas.messageShown == 0) {
                --PoolCanvas.chatCooldown;
            }

            c.opponentNameId = 1;
            PoolCanvas.checkOpponentLeft();
            // While waiting for the opponent with balls at rest and no menu, the HUD stops here
            // after the optional panel.
            if (PoolCanvas.waitingForOpponent > 0 && PoolCanvas.activeBalls == 0 && PoolCanvas.menuOpen == 0) {
                // The wait panel shows only before a stroke starts and with the cue ball still.
                if (PoolCanvas.strokeStage == 0 && PoolCanvas.ballSpeed[0] == 0) {
                    PoolCanvas.drawPanel(g, 100, 80, 0, 0);
                    PoolCanvas.drawCenteredText(g, c.getBabbleWord(PoolCanvas.textOpponentTurn), PoolCanvas.centerY - 20, 0, PoolCanvas.screenHeight);
                    PoolCanvas.drawCenteredText(g, PoolCanvas.displayNames[1], PoolCanvas.centerY, 0, PoolCanvas.screenHeight);
                }

                return;
            }

            // The opponent's portrait follows the character saved in opponentChoice.
            PoolCanvas.opponentCharacter = PoolCanvas.opponentChoice;
        } else {
            if (c.playMode == 1) {
                // playMode 1 keeps the current opponent character in lastOpponentCharacter.
                PoolCanvas.lastOpponentCharacter = PoolCanvas.opponentCharacter;
            } else if (c.playMode == 2 || PoolCanvas.running && PoolCanvas.autoPlayLocked) {
                // playCharacters holds two per team: the player's uses the even entry of
                // playerTeam and the opponent's the odd entry of opponentTeam.
                PoolCanvas.playerCharacter = c.playerCharacters[c.playerTeam << 1];
                PoolCanvas.opponentCharacter = c.playerCharacters[(c.opponentTeam << 1) + 1];
                // Name id 1 + 2 * opponentTeam is the opponent's odd slot.
                c.opponentNameId = 1 + (c.opponentTeam << 1);
            }
        }

        g.setFont(c.font);
        y = -2;
        int lineHeight = 12;
        // The notice panel shows for noticeTimer frames, counted down here.
        if (c.noticeTimer > 0) {
            PoolCanvas.drawPanel(g, PoolCanvas.screenWidth - 8, lineHeight, 0, PoolCanvas.centerY + 2);
            PoolCanvas.drawCenteredText(g, c.getBabbleWord(PoolCanvas.textNotice), PoolCanvas.centerY, 0, PoolCanvas.screenHeight);
            --c.noticeTimer;
        }

        int imageX;
        // The spin image is drawn during shot setup unless the potted list is open.
        if (PoolCanvas.shotSetup > 0 && c.pottedListShown == 0) {
            g.drawImage(c.spinImage, 2, PoolCanvas.screenHeight - 72, 0);
        }

        // The turn panel shows for the first 20 frames of a shot setup when no menu or message is
        // up. Returning skips everything drawn below.
        if (PoolCanvas.shotSetup > 0 && PoolCanvas.menuOpen == 0 && PoolCanvas.gameMode != 3 && !PoolCanvas.hasMessages() && c.turnInfoTimer < 20) {
            PoolCanvas.drawPanel(g, PoolCanvas.screenWidth - 8, lineHeight * 4, 0, 2);
            ++c.turnInfoTimer;
            // The player's turn names the player's team; for the opponent, the name comes from
            // getBabbleWord or from displayNames depending on ballInHand.
            if (PoolCanvas.currentPlayer == 0) {
                PoolCanvas.drawCenteredText(g, PoolCanvas.displayNames[c.playerTeam << 1], y, 0, PoolCanvas.screenHeight);
            } else if (PoolCanvas.ballInHand == 0) {
                PoolCanvas.drawCenteredText(g, c.getBabbleWord(c.opponentNameId), y, 0, PoolCanvas.screenHeight);
            } else {
                PoolCanvas.drawCenteredText(g, PoolCanvas.displayNames[c.opponentNameId], y, 0, PoolCanvas.screenHeight);
            }

            PoolCanvas.drawCenteredText(g, c.getBabbleWord(PoolCanvas.textYourTurn), y + lineHeight, 0, PoolCanvas.screenHeight);
            PoolCanvas.drawCenteredText(g, c.getBabbleWord(PoolCanvas.textControls), y + lineHeight + lineHeight, 0, PoolCanvas.screenHeight);
            PoolCanvas.drawCenteredText(g, c.getBabbleWord(PoolCanvas.textControls + 1), y + lineHeight + lineHeight + lineHeight, 0, PoolCanvas.screenHeight);
            return;
        }

        // The power bar shows on the player's turn or with ball in hand, while no ball moves.
        if ((PoolCanvas.ballInHand == 1 || PoolCanvas.currentPlayer == 0) && PoolCanvas.activeBalls == 0) {
            int power = PoolCanvas.cuePull;
            // During a stroke the bar shows aimPowerLevel instead of cuePull.
            if (PoolCanvas.strokeStage > 0) {
                power = PoolCanvas.aimPowerLevel;
            }

            g.drawImage(c.powerImage, PoolCanvas.screenWidth - 14, PoolCanvas.screenHeight - 93, 0);
            g.setColor(255);
            // Bar height is 70 + power px, drawn from 90 px above the bottom.
            g.fillRect(PoolCanvas.screenWidth - 14 + 4, PoolCanvas.screenHeight - 90, 3, 70 + power);
        }

        if (c.spinSetting > 0) {
            imageX = 2;
            // With the potted list open on the opponent's turn, the spin image moves to the right
            // edge.
            if (c.pottedListShown > 0 && PoolCanvas.currentPlayer == 1) {
                imageX = PoolCanvas.screenWidth - c.spinImage.getWidth() - 4;
            }

            g.drawImage(c.spinImage, imageX, PoolCanvas.screenHeight - 72, 0);
            g.setColor(0);
            // The spin dot is placed at (25, 27) inside the spin image, moved by aimSpinX and aimSpinY.
            g.fillArc(imageX + 25 + PoolCanvas.aimSpinX, PoolCanvas.screenHeight - 72 + 27 + PoolCanvas.aimSpinY, 3, 3, 0, 360);
        }

        // gameMode 3 draws none of the messages, pockets or portraits below.
        if (PoolCanvas.gameMode != 3) {
            c.paintMessages(g);
            imageX = 4;
            int pocketY = PoolCanvas.screenHeight - 60;
            int speakerInset = 40;
            int portraitWidth = 50;
            int indicatorInset = 17;
            int faceOffset;
            // The pocket diagram sits on the current player's side.
            if (PoolCanvas.currentPlayer > 0) {
                imageX = PoolCanvas.screenWidth - 30;
            }

            // The pocket diagram shows only while balls are moving and no menu is open.
            if (PoolCanvas.activeBalls > 0 && PoolCanvas.menuOpen == 0) {
                g.drawImage(c.pocketImage, imageX, pocketY, 0);
                // x, y offset pairs of the six pockets.
                int[] pocketOffsets = new int[]{-4, 27, 14, 27, -4, -6, 14, -6, 14, 11, -4, 11};

                // A ballHitSide value indexes the start of an x, y pair in pocketOffsets, so it
                // must be even and in 0..10. Potted balls flash on 4 of every 8 frames.
                for (int ball = 0; ball < c.ballCount; ++ball) {
                    if ((PoolCanvas.cursorBlink & 7) < 4 && (c.ballFlag[ball] > 0 || ball == 0 && PoolCanvas.ballInPlay[ball] > 0 || ball == 8 && PoolCanvas.ballInPlay[ball] > 0 && PoolCanvas.gameMode != 2)) {
                        int pair = PoolCanvas.ballHitSide[ball];
                        g.setClip(imageX + pocketOffsets[pair], pocketY + pocketOffsets[pair + 1], 13, 13);
                        // Ball 0 and ball 8 use their own sprites; other balls use their own or a
                        // shared sprite depending on movesEnabled and gameMode.
                        if (ball == 0) {
                            g.drawImage(PoolCanvas.ballIcons, imageX - 247 + pocketOffsets[pair], pocketY + pocketOffsets[pair + 1], 0);
                        } else if (ball == 8) {
                            g.drawImage(PoolCanvas.ballIcons, imageX - (39 + ball * 13) + pocketOffsets[pair], pocketY + pocketOffsets[pair + 1], 0);
                        } else if (PoolCanvas.movesEnabled != 1 && PoolCanvas.gameMode != 1) {
                            g.drawImage(PoolCanvas.ballIcons, imageX - (39 + ball * 13) + pocketOffsets[pair], pocketY + pocketOffsets[pair + 1], 0);
                        } else if (ball < 8) {
                            g.drawImage(PoolCanvas.ballIcons, imageX - 26 - 13 + pocketOffsets[pair], pocketY + pocketOffsets[pair + 1], 0);
                        } else {
                            g.drawImage(PoolCanvas.ballIcons, imageX - 26 + pocketOffsets[pair], pocketY + pocketOffsets[pair + 1], 0);
                        }

                    }
                }

                g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);
            }

            // portraitSlide is 0 with the potted list open. It grows 10 px per frame to 60 while a
            // stroke is past stage 10 or balls move, and shrinks 10 px per frame once all is
            // still.
            if (c.pottedListShown > 0) {
                c.portraitSlide = 0;
            } else if (PoolCanvas.strokeStage > 10 || PoolCanvas.activeBalls > 0) {
                if (c.portraitSlide < 60) {
                    c.portraitSlide += 10;
                }

                // Clearing the banner timer hides the name banner while portraits are sliding.
                c.nameBannerTimer = 0;
            } else if (PoolCanvas.activeBalls == 0 && PoolCanvas.ballSpeed[0] == 0 && c.portraitSlide > 0) {
                c.portraitSlide -= 10;
            }

            int slide;
            // The player's portrait shows on the player's turn or while an expression plays. Only
            // the current player's portrait slides.
            if (PoolCanvas.currentPlayer == 0 || c.expressionTimer[0] > 0) {
                slide = c.portraitSlide;
                if (PoolCanvas.currentPlayer != 0) {
                    slide = 0;
                }

                g.setClip(0 - slide, portraitY, 51, 45);
                g.drawImage(c.chrbackImage, -51 - slide, portraitY, 0);
                faceOffset = 0;
                // In each 128-frame cycle the face uses offset 6 at frames 0, 1, 30 and 31, and
                // offset 24 above 64. Example: cursorBlink 200 gives 200 & 127 = 72, so 24.
                if ((PoolCanvas.cursorBlink & 127) < 2 || (PoolCanvas.cursorBlink & 127) == 30 || (PoolCanvas.cursorBlink & 127) == 31) {
                    faceOffset = 6;
                }

                if ((PoolCanvas.cursorBlink & 127) > 64) {
                    faceOffset = 24;
                }

                // An active expression overrides the blink and counts down its timer.
                if (c.expressionTimer[0] > 0) {
                    faceOffset = c.expressionFrame[0];
                    --c.expressionTimer[0];
                }

                // The face segment is centred in the 51 px box, since >> binds after the
                // subtraction. Example: a 41 px segment is placed (51 - 41) >> 1 = 5 px in.
                g.setClip(0 - slide + (51 - c.segmentLengths[PoolCanvas.playerCharacter + faceOffset] >> 1), portraitY + 1, c.segmentLengths[PoolCanvas.playerCharacter + faceOffset], 42);
                g.drawImage(c.reactionImage, 0 - slide - c.segmentOffsets[PoolCanvas.playerCharacter + faceOffset] + (51 - c.segmentLengths[PoolCanvas.playerCharacter + faceOffset] >> 1), portraitY + 1, 0);
                g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);
            }

            if (PoolCanvas.currentPlayer == 1 || c.expressionTimer[1] > 0) {
                slide = c.portraitSlide;
                if (PoolCanvas.currentPlayer != 1) {
                    slide = 0;
                }

                g.setClip(PoolCanvas.screenWidth - 51 + slide, portraitY, 51, 45);
                g.drawImage(c.chrbackImage, PoolCanvas.screenWidth - 51 + slide, portraitY, 0);
                faceOffset = 0;
                // The opponent blinks at frames 60, 61, 126 and 127 of the cycle.
                if ((PoolCanvas.cursorBlink & 127) > 125 || (PoolCanvas.cursorBlink & 127) == 60 || (PoolCanvas.cursorBlink & 127) == 61) {
                    faceOffset = 6;
                }

                // While the opponent is aiming with no menu open, the face uses offset 24.
                if (c.aimState > 0 && PoolCanvas.menuOpen == 0) {
                    faceOffset = 24;
                }

                if (c.expressionTimer[1] > 0) {
                    faceOffset = c.expressionFrame[1];
                    --c.expressionTimer[1];
                }

                // Same centring as the player's face, moved 2 px further right.
                g.setClip(PoolCanvas.screenWidth - 51 + slide + (51 - c.segmentLengths[PoolCanvas.opponentCharacter + faceOffset] >> 1) + 2, portraitY + 1, c.segmentLengths[PoolCanvas.opponentCharacter + faceOffset], 42);
                g.drawImage(c.reactionImage, PoolCanvas.screenWidth - 51 + slide - c.segmentOffsets[PoolCanvas.opponentCharacter + faceOffset] + (51 - c.segmentLengths[PoolCanvas.opponentCharacter + faceOffset] >> 1) + 2, portraitY + 1, 0);
            }

            if (PoolCanvas.currentPlayer == 0) {
                // The indicator follows the portrait as it slides left.
                PoolCanvas.drawTurnIndicator(g, portraitWidth - indicatorInset - c.portraitSlide, portraitY + 2, 0);
                // The name banner shows while its timer runs, with no menu, no messages and the
                // portrait fully in place.
                if (c.nameBannerTimer > 0 && !PoolCanvas.hasMessages() && PoolCanvas.menuOpen == 0 && c.portraitSlide == 0) {
                    PoolCanvas.drawPanel(g, PoolCanvas.measureText(PoolCanvas.displayNames[c.playerTeam << 1]) + 4, 14, portraitWidth + 10, 20);
                    PoolCanvas.drawText(g, PoolCanvas.displayNames[c.playerTeam << 1], portraitWidth + 11, 19, 0, PoolCanvas.screenHeight);
                    --c.nameBannerTimer;
                }

                // While a taunt shows, the opponent's sprite is drawn at the right edge.
                if (PoolCanvas.messageShown > 0) {
                    g.setClip(PoolCanvas.screenWidth - speakerInset, portraitY, c.spriteData[(PoolCanvas.opponentCharacter << 2) + 2], c.spriteData[(PoolCanvas.opponentCharacter << 2) + 3]);
                    g.drawImage(c.chrsImage, PoolCanvas.screenWidth - speakerInset - c.spriteData[PoolCanvas.opponentCharacter << 2], portraitY - c.spriteData[(PoolCanvas.opponentCharacter << 2) + 1], 0);
                    g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);
                }
            } else {
                g.setClip(0, 0, PoolCanvas.screenWidth, PoolCanvas.screenHeight);
                if (c.nameBannerTimer > 0 && !PoolCanvas.hasMessages() && PoolCanvas.menuOpen == 0 && c.portraitSlide == 0) {
                    // Opponent type 2 shows a player name from displayNames; other types show the
                    // text at opponentNameId.
                    if (c.playMode == 2) {
                        PoolCanvas.drawPanel(g, PoolCanvas.measureText(PoolCanvas.displayNames[c.opponentNameId]) + 4, 14, PoolCanvas.screenWidth - (portraitWidth + 10) - (PoolCanvas.measureText(PoolCanvas.displayNames[c.opponentNameId]) + 4), 20);
                        PoolCanvas.drawText(g, PoolCanvas.displayNames[c.opponentNameId], PoolCanvas.screenWidth - (portraitWidth + 10 - 1) - (PoolCanvas.measureText(PoolCanvas.displayNames[c.opponentNameId]) + 4), 19, 0, PoolCanvas.screenHeight);
                    } else {
                        PoolCanvas.drawPanel(g, PoolCanvas.measureText(c.getBabbleWord(c.opponentNameId)) + 4, 14, PoolCanvas.screenWidth - (portraitWidth + 10) - (PoolCanvas.measureText(c.getBabbleWord(c.opponentNameId)) + 4), 20);
                        PoolCanvas.drawText(g, c.getBabbleWord(c.opponentNameId), PoolCanvas.screenWidth - (portraitWidth + 10 - 1) - (PoolCanvas.measureText(c.getBabbleWord(c.opponentNameId)) + 4), 19, 0, PoolCanvas.screenHeight);
                    }

                    --c.nameBannerTimer;
                }

                // The indicator follows the portrait as it slides right.
                PoolCanvas.drawTurnIndicator(g, PoolCanvas.screenWidth - portraitWidth + 2 + c.portraitSlide, portraitY + 2, 1);
                // The think image blinks on 2 of every 4 frames while the opponent aims.
                if (c.aimState > 0 && PoolCanvas.menuOpen == 0 && (PoolCanvas.cursorBlink & 3) < 2) {
                    g.drawImage(c.thinkImage, PoolCanvas.screenWidth - 40 + c.portraitSlide, portraitY + 1, 0);
                }
            }

            // The taunt line is read from logLines at chatIndex, set when the taunt fired.
            if (PoolCanvas.messageShown > 0) {
                Font font = g.getFont();
                String text = "";
                if (PoolCanvas.logLines[PoolCanvas.chatIndex] != null) {
                    String message = PoolCanvas.logLines[PoolCanvas.chatIndex];
                    int length = message.length();
                    // Shorten the message until it fits the bubble.
                    if (font.stringWidth(message) > PoolCanvas.screenWidth - 72) {
                        // Each pass keeps the first length chars of the current text, appends
                        // "..", and shortens length by one. The test measures the text with a
                        // further ".." added.
                        while (font.stringWidth(new StringBuffer().append(message).append("..").toString()) > PoolCanvas.screenWidth - 72) {
                            message = new StringBuffer().append(message.substring(0, length)).append("..").toString();
                            --length;
                        }
                    }

                    g.setColor(16777215);
                    // White bubble 20 px high, as wide as the text limit.
                    g.fillRoundRect(2, 2, PoolCanvas.screenWidth - 72, 20, 2, 2);
                    c.drawColoredText(g, message, 4, 5, 0);
                }

                // The bubble pointer blinks on 4 of every 8 frames.
                if ((PoolCanvas.cursorBlink & 7) < 4) {
                    g.drawImage(c.bubbleImage, PoolCanvas.screenWidth - 72, 10, 0);
                }

                // The line shows for messageTimer frames.
                if (--PoolCanvas.messageTimer <= 0) {
                    PoolCanvas.messageShown = 0;
                }
            }

        }
    }
}
