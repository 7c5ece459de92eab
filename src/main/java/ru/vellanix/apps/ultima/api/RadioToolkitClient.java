/*
 * Retrofit declaration of the playlist endpoint: a GET with app name, offset and limit as query
 * parameters, answered once with an array of items.
 */
package ru.vellanix.apps.ultima.api;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Query;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

public interface RadioToolkitClient {

    // Newest first.
    @GET("playlist")
    Single<RadioPlaylistItem[]> playlist(@Query("app") String appName, @Query("offset") Integer offset,
                                         @Query("limit") Integer limit);
}
