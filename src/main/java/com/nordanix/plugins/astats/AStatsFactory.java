/*
 * Builds the analytics and attribution objects for the stats plugin, sharing one application
 * Context, one local-broadcast event bus and one cached thread pool among them. createAnalytics
 * merges default device data with caller data and normalises it. It then creates up to two
 * backends, depending on which keys the property map supplies, optionally wraps each in a timing
 * proxy, and starts the session. createAdX probes for the AdX SDK by reflection and returns either
 * a live wrapped instance or a proxy that does nothing. Test modes can be forced through a
 * properties file named .gludebug at the root of external storage.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.nordanix.plugins.astats.adx.AdX;
import com.nordanix.plugins.astats.adx.AdXImpl;
import com.nordanix.plugins.astats.gluanalytics.GluAnalytics;
import com.nordanix.plugins.astats.kontagent.Kontagent;
import com.nordanix.plugins.astats.nanigans.GluNanigans;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.EventBus;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AStatsFactory {
    private static final String GLUDEBUG_KEY_KONTAGENT_MODE = "KONTAGENT_MODE";
    private static final String GLUDEBUG_KEY_GLUANALYTICS_MODE = "GLUANALYTICS_MODE";
    /**
     * The handler keeps no state, so one shared instance serves every null proxy.
     */
    private static final InvocationHandler NULL_INVOCATION_HANDLER = new NullInvocationHandler();
    private final XLogger mLog = XLoggerFactory.getXLogger( getClass() );
    private final Context mApplicationContext;
    private final EventBus mEventBus;
    private final ListeningExecutorService mExecutor;
    /**
     * Threshold for the timing proxy; a value of zero or less disables wrapping entirely.
     */
    private final long mMaxCallDurationMillis;

    public AStatsFactory( final Context context, final long maxCallDurationMillis ) {
        Common.require( context != null, "context == null" );
        mApplicationContext = context.getApplicationContext();
        mEventBus = LocalBroadcastManagerEventBus.getInstance( mApplicationContext );
        // Cached pool passed to every GluAnalytics instance this factory creates; threads are
        // created on demand and reused.
        mExecutor = MoreExecutors.listeningDecorator( Executors.newCachedThreadPool() );
        mMaxCallDurationMillis = maxCallDurationMillis;

        mLog.info( "AStats Version: {}", "2.10.3" );
    }

    public AStatsFactory( final Context context ) {
        // Passing zero means wrapObject returns objects unwrapped, so no call timing is logged.
        this( context, 0 );
    }

    private static File getGluDebugFile() {
        return new File( Environment.getExternalStorageDirectory(), ".gludebug" );
    }

    /**
     * Returns null when the file is missing, is not a regular file, or lacks the key. The stream
     * is closed in finally even if loading fails. An IOException propagates, and both callers log
     * it and carry on without an override.
     */
    private static String readModeOverride( final String type ) throws IOException {
        String ret = null;
        File f = getGluDebugFile();

        if( f.exists() && f.isFile() ) {
            Properties props = new Properties();
            InputStream gluDebug = new FileInputStream( f );

            try {
                props.load( gluDebug );
            } finally {
                gluDebug.close();
            }

            ret = props.getProperty( type );
        }

        return ret;
    }

    @SuppressWarnings( "unchecked" )
    private static <T> T nullProxy( final ClassLoader loader, final Class<T> intf ) {
        Class<?>[] intfs = {intf};
        return (T) Proxy.newProxyInstance( loader, intfs, NULL_INVOCATION_HANDLER );
    }

    /**
     * An absent key gives null; a present value is trimmed and then passed through
     * Common.emptyToNull before callers test it.
     */
    private static String getProperty( final Map<String, String> properties, final String key ) {
        String val = properties.get( key );

        if( val != null ) {
            val = Common.emptyToNull( val.trim() );
        }

        return val;
    }

    private static String getPropertyWithDefault(
      final Map<String, String> properties, final String key, final String defaultValue ) {
        String val = getProperty( properties, key );
        return or( val, defaultValue );
    }

    /**
     * Returns v1 unless it is null; for example, or(null, "true") gives "true".
     */
    private static <T> T or( final T v1, final T v2 ) {
        return v1 == null
               ? v2
               : v1;
    }

    public Analytics createAnalytics( final Map<String, String> properties, final boolean debug, final Boolean testMode, final Map<Integer, String> data ) {
        // Caller data is applied after the defaults, so a key present in both takes the caller's
        // value.
        Map<Integer, String> allData = AnalyticsData.buildDefault( mApplicationContext );
        allData.putAll( data );
        validateData( allData );

        List<AnalyticsImpl> impls = new ArrayList<AnalyticsImpl>();

        // Kontagent receives the nullable testMode so it can consult the override file when the
        // caller leaves the mode unset; GluAnalytics below gets null turned into false.
        AnalyticsImpl kontagent = createKontagentImpl( properties, testMode, allData );

        if( kontagent != null ) {
            impls.add( kontagent );
        }

        AnalyticsImpl gluAnalytics =
          createGluAnalyticsImpl( properties, debug, testMode != null
                                                     ? testMode
                                                     : false,
                                  allData );

        if( gluAnalytics != null ) {
            impls.add( gluAnalytics );
        }

        // Wrap each of them and reinsert them into the list
        for( int i = 0; i < impls.size(); ++i ) {
            AnalyticsImpl impl = impls.get( i );
            impls.set( i, wrapObject( impl, AnalyticsImpl.class ) );
        }

        Analytics ret = new Analytics( impls, mEventBus );
        // The session is started before the object is returned, so callers receive an Analytics
        // that is already running.
        ret.startSession();
        return ret;
    }

    public AdX createAdX( final boolean isFirstLaunch, final boolean isDebug ) {
        boolean adxEnabled = false;

        try {
            // Both the class and a getAdXConnectInstance(Context, boolean, int) method must be
            // present. An exception from either lookup leaves AdX disabled and is logged only at
            // debug level.
            Class<?> c = Class.forName( "com.AdX.tag.AdXConnect" );
            c.getMethod( "getAdXConnectInstance", Context.class, boolean.class, int.class );
            adxEnabled = true;
        } catch( Exception e ) {
            mLog.debug( "Failed to initialize AdX", e );
        }

        AdX ret;

        if( !adxEnabled ) {
            // Return a null proxy
            ret = nullProxy( getClass().getClassLoader(), AdX.class );
        } else {
            // We have a real implementation
            AdXImpl adx = new AdXImpl( mApplicationContext, mEventBus, isFirstLaunch, isDebug );
            // init runs before wrapping, so its own duration is never timed.
            adx.init();
            ret = wrapObject( adx, AdX.class );
        }

        return ret;
    }

    public void createNanigans( String nanigansAppId, String facebookAppId, String facebookId, boolean isDebugMode ) {
        GluNanigans.init( mApplicationContext, nanigansAppId, facebookAppId, facebookId, isDebugMode );
    }

    private AnalyticsImpl createKontagentImpl(
      final Map<String, String> properties, final Boolean testMode, final Map<Integer, String> data ) {
        Kontagent ret = null;
        String key = getProperty( properties, "ASTATS_KONTAGENT_KEY" );

        // Without a non-empty ASTATS_KONTAGENT_KEY, no Kontagent backend is created and
        // createAnalytics leaves it out.
        if( !TextUtils.isEmpty( key ) ) {
            Boolean test = testMode;

            // The override file is read only when the caller gave no explicit test mode. Only the
            // exact value "test" switches it on; any other value leaves test null, which becomes
            // false below.
            if( test == null ) {
                String override = null;

                try {
                    override = readModeOverride( GLUDEBUG_KEY_KONTAGENT_MODE );
                } catch( IOException e ) {
                    mLog.warn( "Failed to read mode override", e );
                }

                if( override != null && override.equals( "test" ) ) {
                    test = true;
                    mLog.debug( "Using .gludebug Kontagent Mode override: {}", override );
                }
            }

            ret = new Kontagent( mApplicationContext, key, test != null
                                                           ? test
                                                           : false, data );
        }

        return ret;
    }

    private AnalyticsImpl createGluAnalyticsImpl(
      final Map<String, String> properties, final boolean debug, boolean test, final Map<Integer, String> data ) {
        GluAnalytics ret = null;
        String appName = getProperty( properties, "ASTATS_GLUANALYTICS_APP_NAME" );

        // The GluAnalytics backend exists only when ASTATS_GLUANALYTICS_APP_NAME is set. The other
        // properties then fall back to defaults, and the default stream name depends on debug.
        if( !TextUtils.isEmpty( appName ) ) {
            String geoLookUp = getPropertyWithDefault( properties, "ASTATS_GLUON_GEOLOOKUP",
                                                       "http://prod.geo.example:8025/geoservice/v1/getlocation/" );
            String streamName =
              getPropertyWithDefault( properties, "ASTATS_GLUANALYTICS_STREAM", debug
                                                                                ? "glu_mobile_kinesis_qa"
                                                                                : "glu_mobile_kinesis_prod" );
            String cleanJsonDataProp = getPropertyWithDefault( properties, "ASTATS_GLUANALYTICS_CLEAN_JSON_DATA", "true" );
            // Boolean.valueOf gives true only for "true", ignoring case, so a value such as "yes"
            // or "1" disables the option.
            boolean cleanJsonData = Boolean.valueOf( cleanJsonDataProp );

            String sendSequenceNumberProp = getPropertyWithDefault( properties, "ASTATS_GLUANALYTICS_SEND_SEQUENCE_NUMBER", "true" );
            boolean sendSequenceNumber = Boolean.valueOf( sendSequenceNumberProp );

            String env;

            if( debug ) {
                env = "QA";
            } else {
                env = "PROD";
            }

            // The override is checked whenever test is false, including when the caller passed
            // false explicitly, unlike the Kontagent path.
            if( !test ) {
                String override = null;

                try {
                    override = readModeOverride( GLUDEBUG_KEY_GLUANALYTICS_MODE );
                } catch( IOException e ) {
                    mLog.warn( "Failed to read mode override", e );
                }

                if( override != null && override.equals( "test" ) ) {
                    test = true;
                    mLog.debug( "Using .gludebug GluAnalytics Mode override: {}", override );
                }
            }

            // Test mode replaces both the stream and the environment, overriding any stream set in
            // properties and the QA or PROD choice made from debug.
            if( test ) {
                streamName = "glu_mobile_kinesis_test";
                env = "TEST";
            }

            URL geoLookUpUrl;

            try {
                geoLookUpUrl = new URL( geoLookUp );
            } catch( MalformedURLException e ) {
                // A malformed ASTATS_GLUON_GEOLOOKUP value fails the whole createAnalytics call
                // rather than skipping this backend.
                throw new IllegalArgumentException( "Failed to parse geo url", e );
            }

            ret =
              new GluAnalytics( mApplicationContext, mExecutor, appName, streamName, env, data, geoLookUpUrl, cleanJsonData,
                                sendSequenceNumber );
        }

        return ret;
    }

    @SuppressWarnings( "unchecked" )
    private <T> T wrapObject( T obj, final Class<T> intf ) {
        // Objects are proxied only for a positive threshold, and the handler then logs each call
        // whose duration reaches it.
        if( mMaxCallDurationMillis > 0L ) {
            Class<?>[] intfs = {intf};
            InvocationHandler ih = new StopwatchInvocationHandler( obj, mMaxCallDurationMillis );
            obj = (T) Proxy.newProxyInstance( getClass().getClassLoader(), intfs, ih );
        }

        return obj;
    }

    private void validateData( final Map<Integer, String> data ) {
        // Normalises the rooted-device flag: "true" becomes "1" and "false" becomes "0". Null or
        // empty removes the key, and any other value, such as "yes", is logged and removed.
        String jbData = data.get( AnalyticsData.ROOTED_DEVICE );

        if( TextUtils.equals( jbData, "1" ) || TextUtils.equals( jbData, "true" ) ) {
            data.put( AnalyticsData.ROOTED_DEVICE, "1" );
        } else if( TextUtils.equals( jbData, "0" ) || TextUtils.equals( jbData, "false" ) ) {
            data.put( AnalyticsData.ROOTED_DEVICE, "0" );
        } else if( TextUtils.isEmpty( jbData ) ) {
            data.remove( AnalyticsData.ROOTED_DEVICE );
        } else {
            mLog.warn( "Unsupported value for AnalyticsData.ROOTED_DEVICE - {}", jbData );
            data.remove( AnalyticsData.ROOTED_DEVICE );
        }
    }

    private static class NullInvocationHandler implements InvocationHandler {
        @Override
        public Object invoke( final Object proxy, final Method method, final Object[] args ) throws Throwable {
            Object result = null;
            Class<?> retType = method.getReturnType();

            // Non-primitive return types, including Object methods such as toString, keep the null
            // result. Primitives get their zero value, so hashCode gives 0 and equals gives false.
            if( retType.isPrimitive() ) {
                if( retType.isArray() ) {
                    throw new UnsupportedOperationException( String.format( "Unsupported return type %s",
                                                                            retType.toString() ) );
                } else if( retType.equals( int.class ) ) {
                    result = 0;
                } else if( retType.equals( short.class ) ) {
                    result = (short) 0;
                } else if( retType.equals( byte.class ) ) {
                    result = (byte) 0;
                } else if( retType.equals( long.class ) ) {
                    result = 0L;
                } else if( retType.equals( char.class ) ) {
                    result = (char) 0;
                } else if( retType.equals( float.class ) ) {
                    result = 0.0f;
                } else if( retType.equals( double.class ) ) {
                    result = 0.0d;
                } else if( retType.equals( boolean.class ) ) {
                    result = false;
                } else if( retType.equals( void.class ) ) {
                    result = null;
                } else {
                    throw new UnsupportedOperationException( String.format( "Unsupported return type %s",
                                                                            retType.toString() ) );
                }
            }

            return result;
        }
    }


    private static class StopwatchInvocationHandler implements InvocationHandler {
        private final XLogger mLog = XLoggerFactory.getXLogger( getClass() );
        private final Object mObj;
        private final long mMaxTimeNano;

        public StopwatchInvocationHandler( final Object obj, long maxTimeMillis ) {
            mObj = obj;
            // Converts milliseconds to nanoseconds to compare against System.nanoTime deltas; for
            // example, 16 ms becomes 16,000,000 ns.
            mMaxTimeNano = maxTimeMillis * 1000000L;
        }

        @Override
        public Object invoke( final Object proxy, final Method method, final Object[] args ) throws Throwable {
            long start = System.nanoTime();

            try {
                return method.invoke( mObj, args );
            } catch( InvocationTargetException e ) {
                // Rethrowing the cause lets callers see the target's own exception instead of the
                // reflection wrapper.
                throw e.getCause();
            } finally {
                // Timing runs in finally, so slow calls that throw are logged too; a duration of
                // 12,345,678 ns is printed as 12.346 ms.
                long end = System.nanoTime();
                long duration = end - start;

                if( duration >= mMaxTimeNano && mLog.isWarnEnabled() ) {
                    String sDuration = String.format( "%.3f", duration * 1e-6d );
                    mLog.warn( "Method {}.{}({}) blocked for {}ms", mObj.getClass(), method.getName(), args, sDuration );
                }
            }
        }
    }
}
