/*
 * Stores save data as numbered slots in one MIDP record store, opening and closing the store on
 * every read or write. init makes sure the store exists. Slot n is kept in record ID n + 1 because
 * record IDs start at 1, and the stream helpers wrap the byte-array calls. The static store field
 * holds the open handle so that a failure path can close it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStore2 {
  private static RecordStore store;

  // Creates the store with seven empty records if it does not exist yet.
  public static void init() {
    try {
      // Opening without create fails when the store is missing, which sends control to the
      // creating branch.
      store = RecordStore.openRecordStore("HOD_RECORD", false);
      store.closeRecordStore();
      store = null;
    } catch (Exception e) {
      try {
        store = RecordStore.openRecordStore("HOD_RECORD", true);
        for (int i = 0; i < 7; i++) {
          byte[] empty = new byte[0];
          store.addRecord(empty, 0, empty.length);
        }
        store.closeRecordStore();
        store = null;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public static void writeRecord(byte slot, byte[] data) {
    if (data == null) {
      return;
    }
    try {
      store = RecordStore.openRecordStore("HOD_RECORD", false);
      store.setRecord(slot + 1, data, 0, data.length);
      store.closeRecordStore();
      store = null;
    } catch (Exception exception) {
      closeAfterFailure();
    }
  }

  // A failed read or write still closes the store it opened.
  private static void closeAfterFailure() {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
    store = null;
  }

  public static byte[] readRecord(byte slot) {
    try {
      store = RecordStore.openRecordStore("HOD_RECORD", false);
      byte[] data = store.getRecord(slot + 1);
      store.closeRecordStore();
      store = null;
      return data;
    } catch (Exception exception) {
      closeAfterFailure();
      // Callers such as openStream treat null as no data.
      return null;
    }
  }

  public static ByteArrayInputStream openStream(byte slot) {
    byte[] data;

    if ((data = readRecord(slot)) == null) {
      return null;
    }

    return new ByteArrayInputStream(data);
  }

  public static void writeStream(byte slot, ByteArrayOutputStream stream) {
    if (stream == null) {
      return;
    }

    writeRecord(slot, stream.toByteArray());
  }
}
