/*
 * Mutable holder for one identification match: a label, an index and a count, returned in arrays
 * by the engine's identify methods and reachable through public fields or getters and setters.
 */
package com.quanetia.android.biometric.syvazo56;

public final class FaceResult {
    public int count;
    public int index;
    public String label;

    public String getLabel() {
        return this.label;
    }

    public int getIndex() {
        return this.index;
    }

    public int getCount() {
        return this.count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setCount(int count) {
        this.count = count;
    }


}
