/*
 * Lifecycle hooks AppController implements around entering and exiting the app.
 */
package cn.galbelor.wread.background;

public interface IController {
    public void preloadBeforeEnterApp();

    public void initWhenEnterApp();

    public void clearWhenExitApp();
}
