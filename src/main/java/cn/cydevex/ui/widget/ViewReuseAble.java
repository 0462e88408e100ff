/*
 * Contract for views that reset their own state before being reused.
 */
package cn.cydevex.ui.widget;

public interface ViewReuseAble{
    void prepareForReuse();
}
