package fr.velvefen.captransf.convert;

import fr.velvefen.captransf.classfile.Type;

/**
 * The live range of a local: ranges that meet are merged by union, and
 * resolve() gives the range that stands for all of them.
 */
class LiveRange {
    private static int count;

    Type type;
    int size;
    private final int number = count++;
    private LiveRange parent = this;

    LiveRange(int size) {
        this.size = size;
    }

    LiveRange(Type type) {
        this(type.getSize());
        this.type = type;
    }

    /** Restarts the numbering that toString shows. */
    static void reset() {
        count = 0;
    }

    LiveRange resolve() {
        if (parent != this) parent = parent.resolve();
        return parent;
    }

    void union(LiveRange other) {
        LiveRange root = other.resolve();
        if (root != resolve()) root.parent = resolve();
    }

    public String toString() {
        return "r" + number;
    }
}
