package cn.cydevex.ui;

/**
 * Something that releases its listeners, bitmaps and other held resources when told to.
 */
public interface Clearable {
    void clear();
}
