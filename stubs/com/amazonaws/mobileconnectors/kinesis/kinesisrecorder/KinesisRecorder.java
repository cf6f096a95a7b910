// Stand-in for the AWS Kinesis Recorder, whose server can't be had here: each record saved for a
// stream is appended as a line to a file named after the stream; nothing is submitted.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.google.common.primitives.Bytes;

import java.io.File;
import java.io.IOException;

public class KinesisRecorder {
    private static final byte[] NEWLINE = { '\n' };
    private final File mDirectory;

    public KinesisRecorder( File directory ) {
        mDirectory = directory;
    }

    public synchronized void saveRecord( byte[] data, String streamName ) throws IOException {
        mDirectory.mkdirs();
        Files.asByteSink( new File( mDirectory, streamName ), FileWriteMode.APPEND ).write( Bytes.concat( data, NEWLINE ) );
    }
}
