/* Stand-in for the host program's Java3dPlugin: only what this project calls. */
package com.renlerex.saf.plugins.java3dplugin;

/** The 3D view of the loaded model. */
public class Java3dPlugin {
    private static final Java3dPlugin INSTANCE = new Java3dPlugin();
    private final SceneModel sceneModel = new SceneModel();

    public static Java3dPlugin getInstance() {
        return INSTANCE;
    }

    public SceneModel getSceneModel() {
        return sceneModel;
    }
}
