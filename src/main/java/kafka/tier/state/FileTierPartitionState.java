/*
 * Gives two ways into a tier state file: readHeader takes the topic id from the first 16 bytes,
 * and iterator pairs that topic id with the caller's partition in a FileTierPartitionIterator.
 * Both return empty, rather than throwing, when the file is too short for what they need.
 */
package kafka.tier.state;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;

import kafka.utils.checksum.CheckedFileIO;

import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;

public class FileTierPartitionState {
    /** Empty when the file is too short to hold a header. */
    public static Optional<Header> readHeader(CheckedFileIO fileChannel) throws IOException {
        // A 10-byte file gives empty, while a file of exactly 16 bytes gives a header.
        if (fileChannel.size() < Header.SIZE)
            return Optional.empty();
        ByteBuffer buffer = ByteBuffer.allocate(Header.SIZE);
        fileChannel.readFully(buffer, 0);
        // The two longs are read big-endian, most significant first.
        return Optional.of(new Header(new Uuid(buffer.getLong(), buffer.getLong())));
    }

    /** Empty when there is no entry after the header. */
    public static Optional<FileTierPartitionIterator> iterator(TopicPartition topicPartition,
                                                               CheckedFileIO fileChannel) throws IOException {
        // Exactly Header.SIZE bytes means a header with no entries; any longer file passes
        // readHeader's size check, so the get() below always has a value.
        if (fileChannel.size() <= Header.SIZE)
            return Optional.empty();
        Uuid topicId = readHeader(fileChannel).get().topicId();
        return Optional.of(new FileTierPartitionIterator(new TopicIdPartition(topicId, topicPartition), fileChannel));
    }
}
