/*
 * Walks a tier state file's entries in order, starting just past the 16-byte header, and turns
 * each one into a TierObjectMetadata for the given partition. Each next() call reads a fixed
 * 33-byte part and then the opaque bytes whose length that part holds. Both reads advance one
 * shared file position, and hasNext() only compares that position with the file size.
 */
package kafka.tier.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

import kafka.tier.domain.TierObjectMetadata;
import kafka.utils.checksum.CheckedFileIO;

import org.apache.kafka.common.TopicIdPartition;

/** Reads the entries in file order, in the layout that the README gives. */
public class FileTierPartitionIterator {
    private final TopicIdPartition topicIdPartition;
    private final CheckedFileIO fileChannel;
    /**
     * Starts past the header, and only read() moves it.
     */
    private long position = Header.SIZE;

    public FileTierPartitionIterator(TopicIdPartition topicIdPartition, CheckedFileIO fileChannel) {
        this.topicIdPartition = topicIdPartition;
        this.fileChannel = fileChannel;
    }

    public boolean hasNext() throws IOException {
        // A partial entry at the end still counts as another entry, and next() then fails inside
        // readFully.
        return position < fileChannel.size();
    }

    public TierObjectMetadata next() throws IOException {
        // 16 id bytes, 4 epoch bytes, 8 base-offset bytes, 1 flags byte and a 4-byte opaque length
        // make 33 bytes, which the getters below consume in that order.
        ByteBuffer entry = read(16 + 4 + 8 + 1 + 4);
        UUID objectId = new UUID(entry.getLong(), entry.getLong());
        int tierEpoch = entry.getInt();
        long baseOffset = entry.getLong();
        // Bit 0 is hasAbortedTxns, bit 1 is hasProducerState and bit 2 is hasEpochState, so flags
        // 5 sets the first and the last; other bits are ignored.
        byte flags = entry.get();
        // A zero length gives an empty array, and the read moves the position past the opaque
        // bytes so the next entry starts right after them.
        byte[] opaqueData = read(entry.getInt()).array();
        return new TierObjectMetadata(topicIdPartition, objectId, tierEpoch, baseOffset,
                (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, opaqueData);
    }

    private ByteBuffer read(int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        fileChannel.readFully(buffer, position);
        position += size;
        return buffer;
    }
}
