/*
 * Keeps a 409-byte buffer mirrored in record 1 of one record store. The constructor loads the
 * buffer; on first run it creates an empty record and sets isNew. save writes the whole buffer
 * back. Values are addressed by packed keys giving a size and an offset, plus an index that
 * selects the n-th value of that size after the offset.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SaveData
{
  private int recordId;
  public boolean isNew;
  private byte[] data;

  public SaveData()
  {
    recordId = 1; isNew = false; data = new byte[409]; load(); }

  public void save() {
    RecordStore store = null;
    try { store = RecordStore.openRecordStore("fft_v3", true); } catch (Exception ignored) {
    }
    if (store == null) {
      return;
    }
    try {
      store.setRecord(recordId, data, 0, data.length);
    }
    catch (Exception ignored)
    {
    }
    try
    {
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception ignored)
    {
    }
    store = null;
  }

  private void load() {
    RecordStore store = null;
    try { store = RecordStore.openRecordStore("fft_v3", true); } catch (Exception ignored) {
    }
    if (store == null) {
      return;
    }
    try {
      if (store.getNumRecords() == 0) {
        isNew = true;
        data = null;
        data = new byte[409];
        store.addRecord(data, 0, 409);
      }
      else
      {
        data = null;
        data = store.getRecord(recordId);
        isNew = false;
      }
    }
    catch (Exception ignored)
    {
    }
    try
    {
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception ignored)
    {
    }
    store = null;
  }

  // A key holds the value size in bytes in bits 28-30 and the offset in the low 16 bits
  public int getType(int key) {
    return key >> 28 & 0x7;
  }

  public int getOffset(int key) {
    return key & 0xFFFF;
  }

  public byte getByte(int key) {
    key = getOffset(key);
    if (key < data.length) {
      return data[key];
    }
    return 0;
  }

  // Reads a little-endian value of the key's size
  public int readValue(int key, int index)
  {
    int value = 0;

    int size = getType(key);
    int offset = getOffset(key);
    // Example: a 2-byte key at offset 20 with index 3 starts at 26. Bytes past the end of the
    // 409-byte buffer are skipped, so a value that crosses the end is truncated.
    int start = offset + index * size;
    if (start >= 409)
      return 0;
    int k = 0;
    index = start;
    while ((index < 409) && (k < size)) {
      // Adding 256 and masking gives each byte's unsigned value; bytes 0x34 then 0x12 read as
      // 0x1234.
      value += (data[(index++)] + 256 & 0xFF) << (k++ << 3);
    }

    return value;
  }

  public void setByte(byte value, int key) {
    key = getOffset(key);
    if (key < 409)
      data[key] = value;
  }

  public void writeValue(int value, int key, int index)
  {
    int size = getType(key);
    int offset = getOffset(key);
    int start = offset + index * size;
    if (start >= 409)
      return;
    index = 0;
    offset = start;
    while ((offset < 409) && (index < size)) {
      // Writes the low byte first, matching the order readValue expects.
      data[(offset++)] = ((byte)(value & 0xFF));
      value >>= 8;
      ++index;
    }
  }
}
