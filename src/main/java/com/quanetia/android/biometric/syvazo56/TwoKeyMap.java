/*
 * Two-level map from a group key and an inner key to a value, built from nested ArrayMaps whose
 * inner maps put2 creates on first use. get and remove return null for an unknown group, and
 * remove leaves an emptied inner map in place.
 */
package com.quanetia.android.biometric.syvazo56;

import android.util.ArrayMap;

public final class TwoKeyMap <G, K, V>{

    public ArrayMap<G, ArrayMap<K, V>> data = null;

    public TwoKeyMap(){
        data = new ArrayMap<G, ArrayMap<K, V>>();
    }

    public V get(G key1, K key2){

        if(!data.containsKey(key1))
            return null;

        ArrayMap<K, V> inner = data.get(key1);

        if(inner != null)
            return inner.get(key2);
        else
            return null;
    }

    public V put2(G key1, K key2, V value){

        ArrayMap<K, V> inner = data.get(key1);

        if(inner == null){
            inner = new ArrayMap<K, V>();
            data.put(key1, inner);
        }

        // Returns the value previously stored under the same pair, or null.
        return inner.put(key2, value);
    }

    public void clear(){

        if(data.isEmpty())
            return;

        for (ArrayMap<K, V> arrayMap : data.values()) {
            if(arrayMap != null)
                arrayMap.clear();
        }

        data.clear();
    }

    public V remove(G key1, K key2){

        if(!data.containsKey(key1))
            return null;

        ArrayMap<K, V> inner = data.get(key1);

        if(inner != null) {
            return inner.remove(key2);
        }
        else
            return null;
    }

    /**
     * Sets data to null, so any other method throws NullPointerException afterwards; call it last.
     */
    public void destroy() throws Throwable {

        try{

            if(data != null){
                data.clear();
                data = null;
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        super.finalize();
    }
}
