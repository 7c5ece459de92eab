/*
 * Keeps one set of providers per application: getInstance builds them on the first call, or when
 * it is handed a different application context. The playlist provider talks to a Retrofit client
 * for the base URL from resources, with the Rx 2 call adapter and GsonFactory's date format. The
 * clock reads system time.
 */
package ru.vellanix.apps.ultima.providers;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.api.RadioToolkitClient;
import ru.vellanix.apps.ultima.model.util.GsonFactory;
import ru.vellanix.core.time.TimeProvider;

public final class UltimaProvidersFactory implements ProvidersFactory {

    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static UltimaProvidersFactory sInstance;

    private final Context mContext;
    private final RadioPlaylistProvider mRadioPlaylistProvider;
    private final TimeProvider mTimeProvider = System::currentTimeMillis;

    private UltimaProvidersFactory(Context context) {
        mContext = context;
        mRadioPlaylistProvider = new UltimaRadioPlaylistProvider(new Retrofit.Builder()
                .baseUrl(context.getString(R.string.RADIOTOOLKIT_BASE_URL))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.create()))
                .build()
                .create(RadioToolkitClient.class));
    }

    public static synchronized UltimaProvidersFactory getInstance(Context context) {
        // An identity check, so calls from any component of the same application reuse the
        // instance, while a new application object gets a fresh one.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new UltimaProvidersFactory(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public RadioPlaylistProvider getRadioPlaylistProvider() {
        return mRadioPlaylistProvider;
    }

    @Override
    public TimeProvider getTimeProvider() {
        return mTimeProvider;
    }
}
