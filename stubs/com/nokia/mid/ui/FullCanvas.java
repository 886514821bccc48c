// Stand-in for Nokia's UI API class of the same name, which no package registry serves:
// a full-screen Canvas with no soft-key area, holding only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
