/*
 * Checks AStatsFactory's analytics, AdX and Nanigans set-up against the values each library class
 * last recorded and against the Kinesis record files. The geo service is started once for the
 * class. Every test begins with Kontagent key kkey, app name game and that geo address, with
 * Kontagent.lastApiKey cleared so that a backend that never started reads as null.
 */
package com.nordanix.plugins.astats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.AdX.tag.AdXConnect;
import com.kontagent.Kontagent;
import com.nanigans.android.sdk.NanigansEventManager;

import geoservice.GeoServiceStandIn;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class AStatsFactoryTest {
    /**
     * Static, so the geo service is started once and reused by later tests.
     */
    private static String sGeoLookUp;
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Map<String, String> mProperties = new HashMap<String, String>();
    private final Map<Integer, String> mData = new HashMap<Integer, String>();

    @Before
    public void setUp() throws Exception {
        if( sGeoLookUp == null ) {
            sGeoLookUp = GeoServiceStandIn.start();
        }

        mProperties.put( "ASTATS_KONTAGENT_KEY", "kkey" );
        mProperties.put( "ASTATS_GLUANALYTICS_APP_NAME", "game" );
        mProperties.put( "ASTATS_GLUON_GEOLOOKUP", sGeoLookUp );
        Kontagent.lastApiKey = null;
    }

    /**
     * Polls for the stream's record file up to 200 times at 50 ms, about 10 seconds, because the
     * record is written on an executor. The file is then parsed as one JSON object.
     */
    private JSONObject awaitRecord( final String stream ) throws Exception {
        File f = new File( mContext.getFilesDir(), "kinesis/" + stream );

        for( int i = 0; i < 200 && !f.exists(); ++i ) {
            Thread.sleep( 50 );
        }

        return new JSONObject( new String( Files.readAllBytes( f.toPath() ), "UTF-8" ) );
    }

    @Test
    public void createAnalyticsStartsBothBackendsAlsoThroughTheCallLimitWrapper() throws Exception {
        mData.put( 100, "level1" );
        mData.put( 101, "" );
        // The two-argument constructor, here given 250, is expected to start the same backends as
        // the one-argument form.
        new AStatsFactory( mContext, 250 ).createAnalytics( mProperties, false, null, mData );

        // With debug false and no test flag, Kontagent should run in production and receive key
        // 100 as "100".
        assertEquals( "kkey production level1", Kontagent.lastApiKey + " " + Kontagent.lastMode + " " + Kontagent.lastParams.get( "100" ) );

        JSONObject record = awaitRecord( "glu_mobile_kinesis_prod" );
        JSONObject data = record.getJSONObject( "data" );
        // Expected: env PROD, a first sequence number of 1, and the ip from the geo service. The
        // empty value under 101 is dropped by JSON cleaning.
        assertEquals( "game PROD 1 127.0.0.1", record.getString( "app_name" ) + " " + record.getString( "env" ) + " "
                      + record.getLong( "sequence_number" ) + " " + record.getJSONObject( "geo" ).getString( "ip" ) );
        assertTrue( data.getString( "100" ).equals( "level1" ) && !data.has( "101" ) );
    }

    @Test
    public void gludebugTurnsTestModeOnUnlessTestModeIsGiven() throws Exception {
        // With the third argument null, the file's test settings apply, so the record goes to the
        // glu_mobile_kinesis_test stream with env TEST. Passing false there keeps Kontagent in
        // production.
        FileWriter w = new FileWriter( new File( Environment.getExternalStorageDirectory(), ".gludebug" ) );
        w.write( "KONTAGENT_MODE=test\nGLUANALYTICS_MODE=test\n" );
        w.close();
        new AStatsFactory( mContext ).createAnalytics( mProperties, true, null, mData );
        assertEquals( Kontagent.TEST_MODE, Kontagent.lastMode );
        assertEquals( "TEST", awaitRecord( "glu_mobile_kinesis_test" ).getString( "env" ) );

        new AStatsFactory( mContext ).createAnalytics( mProperties, true, false, mData );
        assertEquals( Kontagent.PRODUCTION_MODE, Kontagent.lastMode );
    }

    @Test
    public void rootedFlagBecomesOneOrZeroAndAnUnknownValueIsDropped() {
        AStatsFactory factory = new AStatsFactory( mContext );
        // Without an app name the Kinesis backend stays off, so only Kontagent's params are
        // checked.
        mProperties.remove( "ASTATS_GLUANALYTICS_APP_NAME" );
        // Each pair is the given rooted flag and the Kontagent param expected for it: "true" gives
        // "1", "0" stays "0", and an unknown value such as "maybe" is left out.
        String[][] cases = { { "true", "1" }, { "0", "0" }, { "maybe", null } };

        for( String[] c : cases ) {
            mData.put( AnalyticsData.ROOTED_DEVICE, c[0] );
            factory.createAnalytics( mProperties, false, false, mData );
            assertEquals( c[1], Kontagent.lastParams.get( "" + AnalyticsData.ROOTED_DEVICE ) );
        }
    }

    @Test
    public void blankOrMissingKeysStartNoBackend() throws Exception {
        // A blank key and a missing app name must start neither backend. The 200 ms sleep leaves
        // room for any queued write before the kinesis folder is checked.
        mProperties.put( "ASTATS_KONTAGENT_KEY", "  " );
        mProperties.remove( "ASTATS_GLUANALYTICS_APP_NAME" );
        new AStatsFactory( mContext ).createAnalytics( mProperties, false, false, mData );
        Thread.sleep( 200 );
        assertNull( Kontagent.lastApiKey );
        assertFalse( new File( mContext.getFilesDir(), "kinesis" ).exists() );
    }

    @Test
    public void createAdXReportsTheLaunchWithOrWithoutACallLimit() {
        // The first argument becomes the first-launch flag. The second gives log level 0 when
        // false and a positive level when true.
        new AStatsFactory( mContext ).createAdX( true, false );
        assertEquals( Boolean.TRUE, AdXConnect.lastIsFirstLaunch );
        assertEquals( 0, AdXConnect.lastLogLevel );

        new AStatsFactory( mContext, 250 ).createAdX( false, true );
        assertEquals( Boolean.FALSE, AdXConnect.lastIsFirstLaunch );
        assertTrue( AdXConnect.lastLogLevel > 0 );
    }

    @Test
    public void createNanigansHandsTheIdsOn() {
        // The manager singleton is expected to hold the ids exactly as passed, with debug on.
        new AStatsFactory( mContext ).createNanigans( "nan1", "fb2", "user3", true );
        NanigansEventManager manager = NanigansEventManager.getInstance();
        assertEquals( "nan1|fb2|user3|true",
                      manager.nanigansAppId + "|" + manager.facebookAppId + "|" + manager.userId + "|" + manager.debug );
    }
}
