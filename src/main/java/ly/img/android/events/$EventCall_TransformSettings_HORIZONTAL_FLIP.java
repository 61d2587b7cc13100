/*
 * Synchronous callback for the horizontal flip event, invoked once per bound listener.
 */
package ly.img.android.events;

public interface $EventCall_TransformSettings_HORIZONTAL_FLIP {
    interface Synchrony<T> {
        void $callEvent_TransformSettings_HORIZONTAL_FLIP(T object);
    }
}
