/*
 * Stand-in for the cocos2d-x engine's GL view, which no registry serves. The engine is not rebuilt:
 * a plain GLSurfaceView with no renderer and no native calls.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(final Context context) {
        super(context);
    }
}
