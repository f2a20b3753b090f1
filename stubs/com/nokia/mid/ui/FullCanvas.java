/*
 * 替身（stand-in）：Nokia UI API 的 FullCanvas。没有任何仓库提供 Nokia UI API，
 * 这里只是一个全屏模式的 MIDP Canvas，供 GameCanvas 继承。
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
