/*
 * Saves a session_start record for a Kinesis stream through KinesisRecorder, which keeps it in a
 * kinesis folder under the app's files directory. startSession only queues the work on the
 * executor, so the caller never waits on the network geo lookup or on the disk write. The record
 * holds the app name, the environment, the data map with its integer keys as strings, an optional
 * persisted sequence number and, when the lookup succeeds, the geo reply as a JSON object.
 */
package com.nordanix.plugins.astats.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.nordanix.plugins.astats.AnalyticsImpl;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class GluAnalytics implements AnalyticsImpl {
    private final XLogger mLog = XLoggerFactory.getXLogger( getClass() );
    private final Context mContext;
    private final ListeningExecutorService mExecutor;
    private final String mAppName;
    private final String mStreamName;
    private final String mEnv;
    private final Map<Integer, String> mData;
    private final URL mGeoLookUp;
    /**
     * When set, entries whose value is null or empty are left out of the record's data.
     */
    private final boolean mCleanJsonData;
    /**
     * When set, each record carries a counter kept in shared preferences, so it keeps counting
     * across app runs.
     */
    private final boolean mSendSequenceNumber;
    private final KinesisRecorder mRecorder;

    public GluAnalytics( final Context context, final ListeningExecutorService executor, final String appName,
                         final String streamName, final String env, final Map<Integer, String> data, final URL geoLookUp,
                         final boolean cleanJsonData, final boolean sendSequenceNumber ) {
        mContext = context;
        mExecutor = executor;
        mAppName = appName;
        mStreamName = streamName;
        mEnv = env;
        mData = data;
        mGeoLookUp = geoLookUp;
        mCleanJsonData = cleanJsonData;
        mSendSequenceNumber = sendSequenceNumber;
        mRecorder = new KinesisRecorder( new File( context.getFilesDir(), "kinesis" ) );
    }

    @Override
    public void startSession() {
        // Runs on the executor so that the calling thread never does the lookup or the write.
        mExecutor.submit( new Runnable() {
            @Override
            public void run() {
                saveSessionStart();
            }
        } );
    }

    private void saveSessionStart() {
        try {
            JSONObject record = new JSONObject();
            record.put( "event", "session_start" );
            record.put( "app_name", mAppName );
            record.put( "env", mEnv );

            JSONObject data = new JSONObject();

            for( Map.Entry<Integer, String> e : mData.entrySet() ) {
                // Example: with cleaning on, {100: "level1", 101: ""} becomes {"100":"level1"};
                // with cleaning off, both keys stay.
                if( !mCleanJsonData || !TextUtils.isEmpty( e.getValue() ) ) {
                    data.put( String.valueOf( e.getKey() ), e.getValue() );
                }
            }

            record.put( "data", data );

            // The counter advances only when records ask for it.
            if( mSendSequenceNumber ) {
                record.put( "sequence_number", nextSequenceNumber() );
            }

            // A failed or unparsable geo reply only omits the geo field; the record is still
            // saved.
            try {
                record.put( "geo", new JSONObject( lookUpGeo() ) );
            } catch( IOException | JSONException e ) {
                mLog.warn( "Geo lookup failed", e );
            }

            // The record is stored as UTF-8 bytes under the given stream name.
            mRecorder.saveRecord( record.toString().getBytes( "UTF-8" ), mStreamName );
        } catch( IOException | JSONException e ) {
            mLog.error( "Failed to save record", e );
        }
    }

    /**
     * Reads the whole body at mGeoLookUp as UTF-8 text, with 10-second connect and read timeouts.
     * The connection is closed even when reading throws.
     */
    private String lookUpGeo() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) mGeoLookUp.openConnection();
        conn.setConnectTimeout( 10000 );
        conn.setReadTimeout( 10000 );

        try {
            return new String( ByteStreams.toByteArray( conn.getInputStream() ), "UTF-8" );
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Being synchronized and committing at once means concurrent calls on this object never get
     * the same number. The first value is 1: an absent or stored 0 gives 1, and a stored 41 gives
     * 42.
     */
    private synchronized long nextSequenceNumber() {
        SharedPreferences prefs = mContext.getSharedPreferences( "gluanalytics", Context.MODE_PRIVATE );
        long seq = prefs.getLong( "sequence_number", 0L ) + 1;
        prefs.edit().putLong( "sequence_number", seq ).commit();
        return seq;
    }
}
