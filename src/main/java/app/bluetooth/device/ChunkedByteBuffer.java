package app.bluetooth.device;

import java.util.ArrayList;
import java.util.List;

//Buffer for bluetooth data, stored in chunks of 512 bytes
public class ChunkedByteBuffer {

    /**
     * Chunks are only ever appended. Byte n lives in chunk n / 512 at offset n % 512; for example,
     * byte 1000 is chunk 1, offset 488.
     */
    public List<byte[]> chunks = new ArrayList<>();
    public int chunkIndex;
    public int readCount;
    public int writeCount;

    public ChunkedByteBuffer() {
        byte[] chunk = new byte[512];
        chunks.add(chunk);
        chunkIndex = 0;
    }

    // appends the data, adding a new chunk whenever the existing ones are full
    public synchronized void write(byte[] data) {
        // A chunk is added exactly when writeCount reaches capacity, so chunkIndex equals
        // writeCount / 512 at every store.
        for (int i = 0, len = data.length; i < len; i++) {
            if (writeCount >= chunks.size() * 512) {
                // add a chunk if the buffer is full
                final byte[] chunk = new byte[512];
                chunks.add(chunk);
                chunkIndex ++;
            }

            chunks.get(chunkIndex)[writeCount % 512] = data[i];
            writeCount++;
        }
    }

    // copies len bytes from the read position into buff and advances the read position
    public synchronized int read(byte[] buff, int len) {
        // The caller must keep len within available() and buff.length. Nothing here checks either
        // bound.
        int i = 0;
        for (; i < len; i++) {
            int chunkIndex = (readCount + i) / 512;
            buff[i] = chunks.get(chunkIndex)[(readCount + i) % 512];
        }

        readCount += len;
        return i;
    }

    // the remaining amount of data in the buffer that is not read
    public synchronized int available() {
        return writeCount - readCount;
    }

}
