/*
 * Builds a Gson that reads and writes dates as yyyy-MM-dd'T'HH:mm:ss with a zone offset such as
 * +0000.
 */
package ru.vellanix.apps.ultima.model.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class GsonFactory {

    public static Gson create() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
    }
}
