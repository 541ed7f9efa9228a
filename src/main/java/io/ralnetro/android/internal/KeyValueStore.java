/*
 * Stores and returns arbitrary objects under string names, as JsonReader does for attributes.
 */
package io.ralnetro.android.internal;

public interface KeyValueStore {

    Object get(String name);
    
    void put(String name, Object value);
    
}
