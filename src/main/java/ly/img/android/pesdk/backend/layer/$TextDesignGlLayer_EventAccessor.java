/*
 * Routes two state events to a TextDesignGlLayer: the TransformSettings horizontal-flip event is
 * delivered synchronously to onFlipImage, and the EditorShowState transformation event on the main
 * thread to onWorldTransformationChanged. Each call passes the current state model looked up from
 * the event set.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION;
import ly.img.android.events.$EventCall_TransformSettings_HORIZONTAL_FLIP;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;

@Deprecated
public class $TextDesignGlLayer_EventAccessor extends $EventSet implements $EventCall_EditorShowState_TRANSFORMATION.MainThread<TextDesignGlLayer>, $EventCall_TransformSettings_HORIZONTAL_FLIP.Synchrony<TextDesignGlLayer> {
    /**
     * Entries use the "Class.EVENT" form that add checks against initStates.
     */
    private static final String[] eventNames = { "TransformSettings.HORIZONTAL_FLIP" };
    private static final String[] mainThreadEventNames = { "EditorShowState.TRANSFORMATION" };

    @Override
    public synchronized void add(Object rawObject) {
        TextDesignGlLayer object = ((TextDesignGlLayer)rawObject);
        super.add(object);

        // If the flip event is among initStates, the added layer gets the current
        // TransformSettings right away rather than only at the next flip event.
        if(initStates.contains("TransformSettings.HORIZONTAL_FLIP")) {
            object.onFlipImage(getStateModel(TransformSettings.class));
        }
    }

    public String[] getSyncronEventNames() {
        return eventNames;
    }

    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }

    @Override
    public void $callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD(TextDesignGlLayer object) {
        object.onWorldTransformationChanged(getStateModel(EditorShowState.class));
    }

    @Override
    public void $callEvent_TransformSettings_HORIZONTAL_FLIP(TextDesignGlLayer object) {
        object.onFlipImage(getStateModel(TransformSettings.class));
    }

}
