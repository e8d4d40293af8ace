/*
 * Stores and reloads settings in the record store "NTG2". saveRecords deletes the store and writes
 * one record per setting whose name starts with an underscore. Each record holds a
 * writeUTF-encoded "name<tab>value" string. loadRecords reads every record, splits it at the tab
 * and passes the pair to Settings.putSetting. Both methods print and swallow any exception and
 * close the store in finally.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Handles all RecordStore persistence.
 *
 * Stores all settings prefixed with "_" as "key\tvalue" records.
 */
public final class RecordStorage {

    /**
     * Saves all settings prefixed with "_" to the record store.
     */
    public static void saveRecords() {
        RecordStore store = null;
        String text = "";
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;
        byte[] data = null;
        try {
            // Deleting before reopening means the new store holds only the underscore settings
            // present now, with no records left from earlier saves.
            RecordStore.deleteRecordStore("NTG2");
            store = RecordStore.openRecordStore("NTG2", true);

            for (int i = 0; i < Settings.settings.size(); i++) {
                NameValue setting = (NameValue) Settings.settings.elementAt(i);
                // Only names starting with an underscore are written, e.g. "_lang" but not "lang".
                if (setting.name.substring(0, 1).equals("_")) {
                    text = setting.name + "\t" + setting.value;
                    stream = new ByteArrayOutputStream();
                    out = new DataOutputStream(stream);
                    // writeUTF puts a two-byte length before the characters, which readUTF in
                    // loadRecords needs to decode the record.
                    out.writeUTF(text);
                    data = stream.toByteArray();
                    store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads all settings from the record store.
     */
    public static void loadRecords() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("NTG2", true);
            // With a null filter and a null comparator, every record is enumerated, in no
            // guaranteed order.
            enumeration = store.enumerateRecords(null, null, true);
            while (enumeration.hasNextElement()) {
                byte[] data = store.getRecord(enumeration.nextRecordId());
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(stream);
                String text = in.readUTF();
                // The split is at the first tab only, so a value may contain tabs: "_a\tx\ty"
                // gives name "_a" and value "x\ty".
                Settings.putSetting(
                    text.substring(0, text.indexOf("\t")),
                    text.substring(text.indexOf("\t") + 1, text.length()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The enumeration is destroyed before the store it reads from is closed.
            if (enumeration != null) {
                try {
                    enumeration.destroy();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }
}
