/*
 * Starts a Kontagent session, passing the analytics data as string-keyed parameters, in test or
 * production mode according to the flag.
 */
package com.nordanix.plugins.astats.kontagent;

import android.content.Context;

import com.nordanix.plugins.astats.AnalyticsImpl;

import java.util.HashMap;
import java.util.Map;

public class Kontagent implements AnalyticsImpl {
    private final Context mContext;
    private final String mKey;
    private final boolean mTest;
    private final Map<Integer, String> mData;

    public Kontagent( final Context context, final String key, final boolean test, final Map<Integer, String> data ) {
        mContext = context;
        mKey = key;
        mTest = test;
        mData = data;
    }

    @Override
    public void startSession() {
        HashMap<String, String> params = new HashMap<String, String>();

        // Integer keys become their decimal text, for example 5 becomes "5"; values pass through
        // unchanged, empty ones included.
        for( Map.Entry<Integer, String> e : mData.entrySet() ) {
            params.put( String.valueOf( e.getKey() ), e.getValue() );
        }

        // The full name is needed because this class has the same simple name as the library's
        // class.
        com.kontagent.Kontagent.startSession( mKey, mContext, mTest
                                                              ? com.kontagent.Kontagent.TEST_MODE
                                                              : com.kontagent.Kontagent.PRODUCTION_MODE, params );
    }
}
