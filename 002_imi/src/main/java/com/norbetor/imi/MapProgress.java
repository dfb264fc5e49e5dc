/*
 * Holds the level map's progress in static state: which of the ten levels are unlocked, a move in
 * progress from one level to another, and two one-time flags. startMove records the pair and asks
 * App.instance to start a level built from both levels' rows in levelSettings; completeMove then
 * unlocks the destination, so it needs a prior startMove. reset, completeMove and clearSelection
 * save at once through saveProgress, which also stores three App option flags, and loadProgress
 * restores everything in the same order.
 */
package com.norbetor.imi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MapProgress
{
    /**
     * One row of four values per level, indexed like unlocked; startMove passes columns of the
     * from and to rows to App.startLevel.
     */
    private final static int[][]
    levelSettings = {
        { 0, 2, -1, 1 },
        { 1, 1,  4, 1 },
        { 3, 1,  2, 1 },
        { 2, 1,  5, 1 },
        { 2, 3,  3, 1 },
        { 0, 3,  3, 1 },
        { 3, 1,  0, 1 },
        { 3, 3,  2, 1 },
        { 1, 1,  1, 1 },
        { 0, 2,  6, 1 },
    };

    private static boolean[] unlocked = { true,  false, false, false, false, 
                                          false, false, false, false, false};
    /**
     * -1 means no move is selected.
     */
    private static int selectedFrom = -1, selectedTo = -1;

    public static boolean welcomeShown    = false;
    public static boolean finishedShown   = false;

    public final static int     levelCount  () { return unlocked.length; }
    public final static boolean isUnlocked  (int level) { return unlocked[level]; }
    public final static boolean hasSelection() { return selectedFrom != -1 && selectedTo != -1; }

    public final static void reset ()
    {
        unlocked[0] = true;
        for (int i = 1; i < unlocked.length; ++i) {
            unlocked[i] = false;
        }
        selectedFrom    = -1;
        selectedTo      = -1;
        welcomeShown    = false;
        finishedShown   = false;
        
        saveProgress("imicss3");
    }

    /**
     * Only the first two columns of the from row are used, while the to row supplies all four;
     * nothing is saved here, so the pair is only stored by a later save.
     */
    public final static void startMove (int from, int to)
    {
        selectedFrom = from;
        selectedTo = to;
        int[]   a = levelSettings[from];
        int[]   b = levelSettings[to];

        App.instance.startLevel(0, a[0], b[0],
                  a[1], b[1],
                  1,    b[3],
                  1,    b[2], false);
    }

    /**
     * Unlocks the destination and clears the pair; selectedTo must still hold the value set by
     * startMove.
     */
    public final static void completeMove ()
    {
        unlocked[selectedTo] = true;
        selectedFrom = selectedTo = -1;
        saveProgress("imicss3");
    }

    public final static void clearSelection ()
    {
        selectedFrom = selectedTo = -1;
        saveProgress("imicss3");
    }

    public final static void saveProgress (String name)
    {
        try {
            // Deleting first leaves the store with just the record added below, which is the one
            // loadProgress reads back.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {}

        RecordStore         rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream    dos = new DataOutputStream(baos);

            // Record layout, read back in the same order by loadProgress: 3 option flags, one flag
            // per level, from and to as 4-byte ints, then the welcome and finished flags. That is
            // 23 bytes for 10 levels.
            dos.writeBoolean(App.musicEnabled);
            dos.writeBoolean(App.showHelp);
            dos.writeBoolean(App.animations);
            for (int i = 0; i < unlocked.length; ++i) {
                dos.writeBoolean(unlocked[i]);
            }
            dos.writeInt(selectedFrom);
            dos.writeInt(selectedTo);
            dos.writeBoolean(welcomeShown);
            dos.writeBoolean(finishedShown);

            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);

            dos.close();
            baos.close();
            rs.closeRecordStore();

        } catch (Exception e) {
            // An open store could not be deleted by the next save.
            try { rs.closeRecordStore(); } catch (Exception e2) {}
        }
    }

    public final static void loadProgress (String name)
    {
        RecordStore     rs = null;
        try {
            // Opening without create throws when nothing has been saved, leaving the current state
            // untouched.
            rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            // Only the first record is read; a record shorter than the layout throws partway,
            // keeping the fields already read.
            if (re.hasNextElement()) {
                byte[] data = re.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                App.musicEnabled = dis.readBoolean();
                App.showHelp = dis.readBoolean();
                App.animations = dis.readBoolean();
                for (int i = 0; i < unlocked.length; ++i) {
                    unlocked[i] = dis.readBoolean();
                }
                selectedFrom    = dis.readInt();
                selectedTo      = dis.readInt(); 
                welcomeShown    = dis.readBoolean();
                finishedShown   = dis.readBoolean();

                dis.close();
                bais.close();
            }

            rs.closeRecordStore();
        }
        catch (Exception e) {
            // An open store could not be deleted by the next save.
            try { rs.closeRecordStore(); } catch (Exception e2) {}
        }
    }
}
