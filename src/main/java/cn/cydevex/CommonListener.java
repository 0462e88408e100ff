package cn.cydevex;

/**
 * One-shot result of an operation, called on the UI thread. tips is the text to show, may be null.
 */
public interface CommonListener {
    void onFinish(boolean res, String tips);
}
